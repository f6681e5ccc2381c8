// Stand-in for the CombatLog mod's IEntityDataSaver: the data tag that its mixin gives each player.
package me.toastymop.combatlog.util;

import net.minecraft.nbt.CompoundTag;

public interface IEntityDataSaver {
    CompoundTag getPersistentData();
}
