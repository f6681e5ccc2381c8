// Stand-in for Minecraft's SoundInstance: a sound that the sound engine can play.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation getLocation();

    float getVolume();

    enum Attenuation {
        NONE,
        LINEAR
    }
}
