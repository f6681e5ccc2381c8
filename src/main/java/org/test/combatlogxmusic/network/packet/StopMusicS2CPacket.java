/*
 * Tells the client to stop the music on one channel, identified by UUID, and runs the stop through
 * ClientMusicPlayback on the client's main thread.
 */
package org.test.combatlogxmusic.network.packet;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.test.combatlogxmusic.client.ClientMusicPlayback;

public record StopMusicS2CPacket(UUID channelId) {
    public static void encode(StopMusicS2CPacket message, FriendlyByteBuf buffer) {
        buffer.m_130077_(message.channelId);
    }

    public static StopMusicS2CPacket decode(FriendlyByteBuf buffer) {
        return new StopMusicS2CPacket(buffer.m_130259_());
    }

    public static void handle(StopMusicS2CPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued rather than run directly because the handler is called on the network thread.
        context.enqueueWork(() -> ClientMusicPlayback.handleStop(message));
        context.setPacketHandled(true);
    }
}
