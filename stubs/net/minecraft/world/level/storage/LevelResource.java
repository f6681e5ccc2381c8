// Stand-in for Minecraft's LevelResource: a folder of the world, by name.
package net.minecraft.world.level.storage;

public final class LevelResource {
    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
