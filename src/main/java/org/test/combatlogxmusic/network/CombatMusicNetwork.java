/*
 * Owns the mod's single network channel and registers the four music packets on it, two sent
 * server to client and two client to server, and offers helpers to send to one player or to the
 * server. Both sides must report the same protocol string, or the channel's version checks fail.
 */
package org.test.combatlogxmusic.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

import org.test.combatlogxmusic.Combatlogxmusic;
import org.test.combatlogxmusic.network.packet.MusicTrackFinishedC2SPacket;
import org.test.combatlogxmusic.network.packet.MusicTrackStartS2CPacket;
import org.test.combatlogxmusic.network.packet.MusicTrackUnavailableC2SPacket;
import org.test.combatlogxmusic.network.packet.StopMusicS2CPacket;

public final class CombatMusicNetwork {
    /**
     * Changing this string makes older peers incompatible, since both sides must match it exactly.
     */
    private static final String PROTOCOL_VERSION = "2";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath(Combatlogxmusic.MODID, "network"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    /**
     * Discriminator counter; each packet's id is its registration order, so both sides must
     * register in the same order.
     */
    private static int packetId;

    private CombatMusicNetwork() {
    }

    public static void register() {
        // Reset so ids start at 0 on every call.
        packetId = 0;
        CHANNEL.registerMessage(packetId++, MusicTrackStartS2CPacket.class,
                MusicTrackStartS2CPacket::encode,
                MusicTrackStartS2CPacket::decode,
                MusicTrackStartS2CPacket::handle);
        CHANNEL.registerMessage(packetId++, StopMusicS2CPacket.class,
                StopMusicS2CPacket::encode,
                StopMusicS2CPacket::decode,
                StopMusicS2CPacket::handle);
        CHANNEL.registerMessage(packetId++, MusicTrackFinishedC2SPacket.class,
                MusicTrackFinishedC2SPacket::encode,
                MusicTrackFinishedC2SPacket::decode,
                MusicTrackFinishedC2SPacket::handle);
        CHANNEL.registerMessage(packetId++, MusicTrackUnavailableC2SPacket.class,
                MusicTrackUnavailableC2SPacket::encode,
                MusicTrackUnavailableC2SPacket::decode,
                MusicTrackUnavailableC2SPacket::handle);
    }

    public static void sendToPlayer(ServerPlayer player, Object packet) {
        // Routes the packet to the given player's connection only.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void sendToServer(Object packet) {
        CHANNEL.sendToServer(packet);
    }
}
