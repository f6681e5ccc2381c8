// Stand-in for Minecraft's ServerPlayer: a player on the server, with Forge capabilities and CombatLog's data.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.toastymop.combatlog.util.IEntityDataSaver;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

/**
 * Capabilities come only from attachCapability here, whereas under Forge providers attach them
 * during AttachCapabilitiesEvent.
 */
public class ServerPlayer extends Player implements IEntityDataSaver {
    private final MinecraftServer server;
    private final CompoundTag persistentData = new CompoundTag();
    private final Map<Capability<?>, Object> capabilities = new HashMap<>();

    public ServerPlayer(UUID uuid, String name, MinecraftServer server) {
        super(uuid, name);
        this.server = server;
    }

    public MinecraftServer m_20194_() {
        return server;
    }

    @Override
    public CompoundTag getPersistentData() {
        return persistentData;
    }

    @SuppressWarnings("unchecked")
    public <T> LazyOptional<T> getCapability(Capability<T> capability) {
        T value = (T) capabilities.get(capability);
        return value == null ? LazyOptional.empty() : LazyOptional.of(() -> value);
    }

    public <T> void attachCapability(Capability<T> capability, T value) {
        capabilities.put(capability, value);
    }
}
