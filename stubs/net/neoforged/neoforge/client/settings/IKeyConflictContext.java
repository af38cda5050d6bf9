// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.IKeyConflictContext: when a key mapping may fire.
package net.neoforged.neoforge.client.settings;

public interface IKeyConflictContext {
    boolean isActive();
}
