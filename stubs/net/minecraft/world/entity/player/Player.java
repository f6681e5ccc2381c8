// Stand-in for Minecraft's Player: a living entity that a person plays.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;

public class Player extends LivingEntity {
    public Player(UUID uuid, String name) {
        super(uuid, name);
    }
}
