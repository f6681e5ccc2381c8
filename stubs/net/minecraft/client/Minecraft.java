// Stand-in for the Minecraft client: the player at this machine, its options, sounds and work queue.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.util.thread.BlockableEventLoop;

public class Minecraft extends BlockableEventLoop {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public final Options f_91066_ = new Options();
    private final SoundManager soundManager = new SoundManager();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }
}
