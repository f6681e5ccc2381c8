// Stand-in for Minecraft's LocalPlayer: the player at this machine's client, who is shown chat lines.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(UUID uuid, String name) {
        super(uuid, name);
    }

    /**
     * Ignores actionBar; Minecraft shows those above the hotbar.
     */
    public void m_5661_(Component message, boolean actionBar) {
        System.out.println("[chat] " + message.getString());
    }
}
