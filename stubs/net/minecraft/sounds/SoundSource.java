// Stand-in for Minecraft's SoundSource: the volume category that a sound plays under.
package net.minecraft.sounds;

public enum SoundSource {
    RECORDS
}
