// Stand-in for Minecraft's SoundManager: the sound ids of the client's resources, and its sound engine.
package net.minecraft.client.sounds;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Sound ids exist here only through register, whereas Minecraft loads them from the resource
 * packs' sounds.json files.
 */
public class SoundManager {
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final SoundEngine soundEngine = new SoundEngine();

    public WeighedSoundEvents m_120384_(ResourceLocation id) {
        return registry.get(id);
    }

    public void m_120367_(SoundInstance sound) {
        soundEngine.play(sound, registry.get(sound.getLocation()));
    }

    public boolean m_120403_(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }

    public void register(ResourceLocation id, int lengthTicks) {
        registry.put(id, new WeighedSoundEvents(lengthTicks));
    }

    public void tick() {
        soundEngine.tick();
    }

    public void printPlaying() {
        soundEngine.printPlaying();
    }
}
