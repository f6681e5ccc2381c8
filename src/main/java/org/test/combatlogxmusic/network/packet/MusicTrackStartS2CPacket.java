/*
 * Tells the client to start a track on a channel, giving its ids, sound id and a tick offset into
 * the track, then passes it to ClientMusicPlayback on the client's main thread.
 */
package org.test.combatlogxmusic.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.test.combatlogxmusic.client.ClientMusicPlayback;

public record MusicTrackStartS2CPacket(UUID channelId, UUID trackId, String soundId, long startOffsetTicks) {
    public static void encode(MusicTrackStartS2CPacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.channelId);
        buffer.m_130077_(message.trackId);
        // The 256 here must match the 256 in decode, and decode must read the fields in the order
        // they are written.
        buffer.m_130072_(message.soundId, 256);
        buffer.m_130103_(message.startOffsetTicks);
    }

    public static MusicTrackStartS2CPacket decode(FriendlyByteBuf buffer) {
        return new MusicTrackStartS2CPacket(buffer.m_130259_(), buffer.m_130259_(), buffer.m_130136_(256), buffer.m_130258_());
    }

    public static void handle(MusicTrackStartS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> ClientMusicPlayback.handleTrackStart(message));
        context.setPacketHandled(true);
    }
}
