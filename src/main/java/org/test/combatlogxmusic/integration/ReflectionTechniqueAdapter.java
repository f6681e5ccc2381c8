/*
 * Resolves a server player's technique name from another mod's per-player capability, reached only
 * through reflection. The capability object and the String field holding the technique are looked
 * up once, on the first call after the "cursedfate" mod is seen as loaded, and the outcome is
 * cached until reset. Each path that cannot produce a non-blank name, including any exception,
 * returns the sentinel "_none", so callers never get null.
 */
package org.test.combatlogxmusic.integration;

import java.lang.reflect.Field;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;

import org.test.combatlogxmusic.Combatlogxmusic;

public final class ReflectionTechniqueAdapter implements TechniqueAdapter {
    private Capability<?> cursedFateCapability;
    private Field cursedFateTechniqueField;
    private boolean reflectionReady;
    /**
     * Marks that the lookup ran once, so a failure is logged a single time and not retried until
     * reset.
     */
    private boolean reflectionAttempted;

    @Override
    public String resolveTechnique(ServerPlayer player) {
        if (!ModList.get().isLoaded("cursedfate")) {
            return "_none";
        }
        if (!initReflection()) {
            return "_none";
        }

        try {
            // The cast is unchecked because the capability type is only known at run time, while
            // getCapability needs a typed Capability.
            @SuppressWarnings("unchecked")
            Capability<Object> capability = (Capability<Object>) this.cursedFateCapability;
            LazyOptional<Object> optional = player.getCapability(capability);
            Optional<Object> resolved = optional.resolve();
            // Empty when the player exposes no such capability.
            if (resolved.isEmpty()) {
                return "_none";
            }
            Object variables = resolved.get();
            Object techniqueValue = this.cursedFateTechniqueField.get(variables);
            if (!(techniqueValue instanceof String technique)) {
                return "_none";
            }
            // Whitespace is trimmed, so "  " yields "_none" while " fire " yields "fire".
            technique = technique.trim();
            return technique.isEmpty() ? "_none" : technique;
        } catch (Exception e) {
            Combatlogxmusic.LOGGER.debug("Could not read CursedFate technique from player {}: {}",
                    player.m_7755_().getString(), e.getMessage());
            return "_none";
        }
    }

    @Override
    public void reset() {
        this.cursedFateCapability = null;
        this.cursedFateTechniqueField = null;
        this.reflectionReady = false;
        this.reflectionAttempted = false;
    }

    private boolean initReflection() {
        if (this.reflectionAttempted) {
            return this.reflectionReady;
        }
        this.reflectionAttempted = true;

        try {
            Class<?> variablesClass = Class.forName("cursedfate.network.CursedfateModVariables");
            Field capabilityField = variablesClass.getField("PLAYER_VARIABLES_CAPABILITY");
            // The field is static, so get is called with a null receiver.
            Object capabilityObject = capabilityField.get(null);
            if (!(capabilityObject instanceof Capability<?> capability)) {
                throw new IllegalStateException("PLAYER_VARIABLES_CAPABILITY is not a Capability instance");
            }

            this.cursedFateCapability = capability;

            Class<?> playerVariablesClass = Class.forName("cursedfate.network.CursedfateModVariables$PlayerVariables");
            this.cursedFateTechniqueField = playerVariablesClass.getField("Technique");
            this.reflectionReady = true;
        } catch (Exception e) {
            this.reflectionReady = false;
            Combatlogxmusic.LOGGER.warn("CursedFate was detected but technique reflection failed: {}", e.getMessage());
        }

        return this.reflectionReady;
    }
}
