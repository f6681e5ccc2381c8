// Stand-in for Minecraft's SoundEngine: plays sounds on channels, ticks them and ends them.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

/**
 * Playback here moves only when tick runs, 0.05 seconds at a time, and a sound's length is its
 * registered tick count, whereas Minecraft's audio plays in real time.
 */
public class SoundEngine {
    private static final float SECONDS_PER_TICK = 0.05f;

    private final Map<SoundInstance, ChannelAccess.ChannelHandle> instanceToChannel = new LinkedHashMap<>();

    void play(SoundInstance sound, WeighedSoundEvents sounds) {
        if (sounds == null) {
            return;
        }
        instanceToChannel.put(sound, new ChannelAccess.ChannelHandle(new Channel(sounds.lengthTicks() * SECONDS_PER_TICK)));
        System.out.println("[sound] play " + sound.getLocation());
    }

    boolean isActive(SoundInstance sound) {
        return instanceToChannel.containsKey(sound);
    }

    /**
     * Ticks every tickable sound and drops the ones that stopped, then plays the rest on for a
     * tick and ends those whose position passed their length.
     */
    void tick() {
        Iterator<Map.Entry<SoundInstance, ChannelAccess.ChannelHandle>> entries = instanceToChannel.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<SoundInstance, ChannelAccess.ChannelHandle> entry = entries.next();
            SoundInstance sound = entry.getKey();
            if (sound instanceof AbstractTickableSoundInstance tickable) {
                tickable.m_7788_();
                if (tickable.m_7801_()) {
                    entry.getValue().release();
                    entries.remove();
                    System.out.println("[sound] stop " + sound.getLocation());
                    continue;
                }
            }
            if (entry.getValue().channel().advance(SECONDS_PER_TICK)) {
                entry.getValue().release();
                entries.remove();
                System.out.println("[sound] end " + sound.getLocation());
            }
        }
    }

    void printPlaying() {
        instanceToChannel.forEach((sound, handle) -> System.out.printf("[sound] playing %s volume=%.2f position=%.2fs%n",
                sound.getLocation(), sound.getVolume(), handle.channel().position()));
    }
}
