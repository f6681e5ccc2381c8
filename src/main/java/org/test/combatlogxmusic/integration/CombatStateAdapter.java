/*
 * Contract for asking whether a server player is in combat, plus reset.
 */
package org.test.combatlogxmusic.integration;

import net.minecraft.server.level.ServerPlayer;

public interface CombatStateAdapter {
    boolean isPlayerInCombat(ServerPlayer player);

    void reset();
}
