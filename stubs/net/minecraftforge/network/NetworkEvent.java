// Stand-in for Forge's NetworkEvent: the context a received message is handled in.
package net.minecraftforge.network;

import java.util.concurrent.Executor;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    public static class Context {
        private final ServerPlayer sender;
        private final Executor receivingSide;

        public Context(ServerPlayer sender, Executor receivingSide) {
            this.sender = sender;
            this.receivingSide = receivingSide;
        }

        /**
         * The sending player for a client-to-server message, null for a server-to-client one.
         */
        public ServerPlayer getSender() {
            return sender;
        }

        public void enqueueWork(Runnable work) {
            receivingSide.execute(work);
        }

        /**
         * Does nothing here; Forge records the flag.
         */
        public void setPacketHandled(boolean handled) {
        }
    }
}
