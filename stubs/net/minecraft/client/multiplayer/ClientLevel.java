// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientLevel: the client's copy of the overworld.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(RegistryAccess registryAccess) {
        super(Level.OVERWORLD, registryAccess);
    }
}
