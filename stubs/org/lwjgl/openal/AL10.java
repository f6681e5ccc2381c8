// Stand-in for LWJGL's OpenAL bindings (an audio device): keeps each source's play position in seconds.
package org.lwjgl.openal;

import java.util.HashMap;
import java.util.Map;

public final class AL10 {
    public static final int AL_NO_ERROR = 0;
    public static final int AL_INVALID_NAME = 0xA001;
    public static final int AL_SEC_OFFSET = 0x1024;

    private static final Map<Integer, Float> SEC_OFFSETS = new HashMap<>();
    private static int nextSource = 1;
    private static int error = AL_NO_ERROR;

    private AL10() {
    }

    public static int alGenSources() {
        SEC_OFFSETS.put(nextSource, 0.0f);
        return nextSource++;
    }

    public static void alDeleteSources(int source) {
        SEC_OFFSETS.remove(source);
    }

    /**
     * Returns the first error since the last call, and clears it.
     */
    public static int alGetError() {
        int last = error;
        error = AL_NO_ERROR;
        return last;
    }

    public static void alSourcef(int source, int param, float value) {
        if (!SEC_OFFSETS.containsKey(source)) {
            error = error == AL_NO_ERROR ? AL_INVALID_NAME : error;
        } else if (param == AL_SEC_OFFSET) {
            SEC_OFFSETS.put(source, value);
        }
    }

    public static float alGetSourcef(int source, int param) {
        // Ignores param and flags no error for an unknown source, unlike OpenAL.
        return SEC_OFFSETS.getOrDefault(source, 0.0f);
    }
}
