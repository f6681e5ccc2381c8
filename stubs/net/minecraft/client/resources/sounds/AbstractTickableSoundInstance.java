// Stand-in for Minecraft's AbstractTickableSoundInstance: a sound ticked by the engine until it stops.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * This stub ignores the source and random arguments, whereas Minecraft's sound instance keeps
 * both.
 */
public abstract class AbstractTickableSoundInstance implements SoundInstance {
    protected float f_119573_ = 1.0f;
    protected float f_119574_ = 1.0f;
    protected boolean f_119578_;
    protected int f_119579_;
    protected boolean f_119582_;
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;

    private final ResourceLocation location;
    private boolean stopped;

    protected AbstractTickableSoundInstance(SoundEvent soundEvent, SoundSource source, RandomSource random) {
        this.location = soundEvent.getLocation();
    }

    public abstract void m_7788_();

    public boolean m_7801_() {
        return stopped;
    }

    protected final void m_119609_() {
        stopped = true;
    }

    public boolean m_7784_() {
        return false;
    }

    @Override
    public ResourceLocation getLocation() {
        return location;
    }

    @Override
    public float getVolume() {
        return f_119573_;
    }
}
