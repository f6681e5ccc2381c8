// Stand-in for Minecraft's RandomSource: the random source a sound instance is made with.
package net.minecraft.util;

public final class RandomSource {
    private RandomSource() {
    }

    public static RandomSource m_216327_() {
        return new RandomSource();
    }
}
