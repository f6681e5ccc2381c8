/*
 * Contract for resolving a server player's technique name, plus reset.
 */
package org.test.combatlogxmusic.integration;

import net.minecraft.server.level.ServerPlayer;

public interface TechniqueAdapter {
    String resolveTechnique(ServerPlayer player);

    void reset();
}
