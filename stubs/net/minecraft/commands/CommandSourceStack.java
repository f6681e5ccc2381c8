// Stand-in for Minecraft's CommandSourceStack: who runs a command, at which permission level, and where its feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/**
 * broadcastToOps is ignored here, whereas Minecraft may pass such feedback on to operators.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, int permissionLevel) {
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    public MinecraftServer m_81377_() {
        return server;
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        System.out.println("[console] " + message.get().getString());
    }

    public void m_81352_(Component message) {
        System.out.println("[console] " + message.getString());
    }
}
