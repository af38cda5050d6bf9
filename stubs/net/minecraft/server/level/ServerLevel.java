// Stand-in for Minecraft 1.21.1's net.minecraft.server.level.ServerLevel: a level run by the server.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, server.registryAccess());
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }
}
