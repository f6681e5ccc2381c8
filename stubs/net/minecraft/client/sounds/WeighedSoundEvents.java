// Stand-in for Minecraft's WeighedSoundEvents: a sound id that the client's resources hold, with its length.
package net.minecraft.client.sounds;

public final class WeighedSoundEvents {
    private final int lengthTicks;

    WeighedSoundEvents(int lengthTicks) {
        this.lengthTicks = lengthTicks;
    }

    int lengthTicks() {
        return lengthTicks;
    }
}
