/*
 * Answers whether a server player is in combat by reading a tag from another mod through
 * reflection. The interface class and its getter are looked up once, on the first query after the
 * "combatlog" mod is seen as loaded, and cached along with whether that lookup worked. Every
 * failure path returns false rather than throwing.
 */
package org.test.combatlogxmusic.integration;

import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

import org.test.combatlogxmusic.Combatlogxmusic;

public final class ReflectionCombatStateAdapter implements CombatStateAdapter {

    private Class<?> combatDataInterfaceClass;
    private Method combatDataGetterMethod;
    private boolean reflectionReady;
    /**
     * Set after the first lookup try, whether it worked or not, so a failed lookup is not retried
     * until reset.
     */
    private boolean reflectionAttempted;

    @Override
    public boolean isPlayerInCombat(ServerPlayer player) {
        if (!ModList.get().isLoaded("combatlog")) {
            return false;
        }
        if (!initReflection()) {
            return false;
        }

        try {
            // Players that do not implement the interface count as out of combat, before any
            // invoke is tried.
            if (!combatDataInterfaceClass.isInstance(player)) {
                return false;
            }
            Object dataTag = combatDataGetterMethod.invoke(player);
            // A null or non-tag return also counts as not in combat.
            if (!(dataTag instanceof CompoundTag tag)) {
                return false;
            }
            return tag.m_128471_("inCombat");
        } catch (Exception e) {
            Combatlogxmusic.LOGGER.debug("Could not read combat state from player {}: {}",
                    player.m_7755_().getString(), e.getMessage());
            return false;
        }
    }

    @Override
    public void reset() {
        this.combatDataInterfaceClass = null;
        this.combatDataGetterMethod = null;
        this.reflectionReady = false;
        this.reflectionAttempted = false;
    }

    private boolean initReflection() {
        // Later calls reuse the cached outcome instead of looking the class up again.
        if (this.reflectionAttempted) {
            return this.reflectionReady;
        }
        this.reflectionAttempted = true;

        try {
            this.combatDataInterfaceClass = Class.forName("me.toastymop.combatlog.util.IEntityDataSaver");
            this.combatDataGetterMethod = this.combatDataInterfaceClass.getMethod("getPersistentData");
            this.reflectionReady = true;
        } catch (Exception e) {
            this.reflectionReady = false;
            Combatlogxmusic.LOGGER.warn("CombatLog was detected but combat data reflection failed: {}", e.getMessage());
        }

        return this.reflectionReady;
    }
}
