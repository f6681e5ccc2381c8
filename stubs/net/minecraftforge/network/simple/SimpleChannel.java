// Stand-in for Forge's SimpleChannel: sends each message as bytes between the server and this machine's client.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

public class SimpleChannel {
    private final Map<Class<?>, Message<?>> messages = new HashMap<>();

    public <M> void registerMessage(int index, Class<M> messageType, BiConsumer<M, FriendlyByteBuf> encoder,
                                    Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        // The index is ignored and messages are keyed by class; Forge writes the index into each
        // packet as its discriminator.
        messages.put(messageType, new Message<>(encoder, decoder, handler));
    }

    /**
     * Prints every message; only one to the player at this machine's client is handled there.
     */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        System.out.println("[net] server -> " + target.player().m_6302_() + ": " + message);
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ != null && client.f_91074_.m_20148_().equals(target.player().m_20148_())) {
            deliver(message, null, client);
        }
    }

    public <M> void sendToServer(M message) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        System.out.println("[net] " + player.m_6302_() + " -> server: " + message);
        deliver(message, server.m_6846_().m_11259_(player.m_20148_()), server);
    }

    @SuppressWarnings("unchecked")
    private <M> void deliver(M message, ServerPlayer sender, Executor receivingSide) {
        Message<M> type = (Message<M>) messages.get(message.getClass());
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        type.encoder().accept(message, buffer);
        NetworkEvent.Context context = new NetworkEvent.Context(sender, receivingSide);
        // Calls the handler at once on the caller's thread; Forge calls it on the network thread,
        // so handlers use enqueueWork to reach the game thread.
        type.handler().accept(type.decoder().apply(buffer), () -> context);
    }

    private record Message<M>(BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }
}
