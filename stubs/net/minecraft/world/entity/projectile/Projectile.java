// Stand-in for Minecraft's Projectile: a shot entity, such as an arrow, with the entity that shot it.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.world.entity.Entity;

public class Projectile extends Entity {
    private final Entity owner;

    public Projectile(Entity owner) {
        super(UUID.randomUUID(), "Arrow");
        this.owner = owner;
    }

    public Entity m_19749_() {
        return owner;
    }
}
