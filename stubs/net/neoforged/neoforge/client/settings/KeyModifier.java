// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.KeyModifier: the modifier a key mapping needs held.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.gui.screens.Screen;

public enum KeyModifier {
    CONTROL, SHIFT, ALT, NONE;

    /** Whether the modifier is held; the stand-in's modifiers need no context. */
    public boolean isActive(IKeyConflictContext context) {
        boolean ctrl = Screen.hasControlDown(), shift = Screen.hasShiftDown(), alt = Screen.hasAltDown();
        return switch (this) {
            case CONTROL -> ctrl;
            case SHIFT -> shift;
            case ALT -> alt;
            case NONE -> !ctrl && !shift && !alt;
        };
    }
}
