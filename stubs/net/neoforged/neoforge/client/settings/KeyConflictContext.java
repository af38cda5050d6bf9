// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.KeyConflictContext: in a screen or in game.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    GUI {
        @Override
        public boolean isActive() {
            return Minecraft.getInstance().screen != null;
        }
    },
    IN_GAME {
        @Override
        public boolean isActive() {
            return !GUI.isActive();
        }
    }
}
