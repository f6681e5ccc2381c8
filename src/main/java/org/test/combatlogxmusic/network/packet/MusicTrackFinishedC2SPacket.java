/*
 * Carries the client's report that a track ended, identified by channel and track UUIDs, and hands
 * it to CombatMusicManager on the server thread.
 */
package org.test.combatlogxmusic.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.test.combatlogxmusic.CombatMusicManager;

public record MusicTrackFinishedC2SPacket(UUID channelId, UUID trackId) {
    public static void encode(MusicTrackFinishedC2SPacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.channelId);
        buffer.m_130077_(message.trackId);
    }

    public static MusicTrackFinishedC2SPacket decode(FriendlyByteBuf buffer) {
        // Reads the two UUIDs in the same order that encode wrote them.
        return new MusicTrackFinishedC2SPacket(buffer.m_130259_(), buffer.m_130259_());
    }

    public static void handle(MusicTrackFinishedC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer sender = context.getSender();
        // Packets with no sending player are dropped but still marked handled.
        if (sender != null) {
            // Queued so the manager runs on the main thread, not the network thread.
            context.enqueueWork(() -> CombatMusicManager.onTrackFinished(sender, message.channelId(), message.trackId()));
        }
        context.setPacketHandled(true);
    }
}
