// Stand-in for Minecraft's OpenAL channel: one source that plays a sound of a given length.
package com.mojang.blaze3d.audio;

import org.lwjgl.openal.AL10;

public class Channel {
    private final int source;
    private final float lengthSeconds;

    public Channel(float lengthSeconds) {
        this.source = AL10.alGenSources();
        this.lengthSeconds = lengthSeconds;
    }

    public float position() {
        return AL10.alGetSourcef(source, AL10.AL_SEC_OFFSET);
    }

    /**
     * Plays on for the given time; true once the position has passed the sound's length.
     */
    public boolean advance(float seconds) {
        AL10.alSourcef(source, AL10.AL_SEC_OFFSET, position() + seconds);
        return position() >= lengthSeconds;
    }

    public void destroy() {
        AL10.alDeleteSources(source);
    }
}
