// Stand-in for Minecraft's server: its world folder, its players and its work queue.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer extends BlockableEventLoop {
    private final Path worldDirectory;
    private final PlayerList playerList = new PlayerList();

    public MinecraftServer(Path worldDirectory) {
        this.worldDirectory = worldDirectory;
    }

    public Path m_129843_(LevelResource resource) {
        return worldDirectory.resolve(resource.getId());
    }

    public PlayerList m_6846_() {
        return playerList;
    }
}
