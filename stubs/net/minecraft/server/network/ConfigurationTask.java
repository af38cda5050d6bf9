// Stand-in for Minecraft 1.21.1's net.minecraft.server.network.ConfigurationTask: only its Type, a parameter type.
package net.minecraft.server.network;

public interface ConfigurationTask {
    record Type(String id) {
    }
}
