/*
 * Carries the client's report that a track could not be played, with its channel, track and sound
 * ids, and forwards it to CombatMusicManager on the server thread when a sending player exists.
 */
package org.test.combatlogxmusic.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.test.combatlogxmusic.CombatMusicManager;

public record MusicTrackUnavailableC2SPacket(UUID channelId, UUID trackId, String soundId) {
    public static void encode(MusicTrackUnavailableC2SPacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.channelId);
        buffer.m_130077_(message.trackId);
        // A null sound id is sent as an empty string, so the server receives "" rather than null.
        buffer.m_130072_(message.soundId == null ? "" : message.soundId, 256);
    }

    public static MusicTrackUnavailableC2SPacket decode(FriendlyByteBuf buffer) {
        return new MusicTrackUnavailableC2SPacket(
                buffer.m_130259_(),
                buffer.m_130259_(),
                buffer.m_130136_(256)
        );
    }

    public static void handle(MusicTrackUnavailableC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        // Without a sender there is no player to update, so the packet is only marked handled.
        if (sender != null) {
            context.enqueueWork(() -> CombatMusicManager.onTrackUnavailable(sender, message.channelId(), message.trackId(), message.soundId()));
        }
        context.setPacketHandled(true);
    }
}
