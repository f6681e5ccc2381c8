// Stand-in for Minecraft's Entity: something in the world with a UUID and a name.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public class Entity {
    private final UUID uuid;
    private final String name;

    public Entity(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public Component m_7755_() {
        return Component.m_237113_(name);
    }

    /**
     * Minecraft gives non-players their UUID string here.
     */
    public String m_6302_() {
        return name;
    }
}
