// Stand-in for Minecraft 1.21.1's net.minecraft.client.KeyMapping (with NeoForge's context and modifier): counts presses of its key.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

public class KeyMapping {
    private final IKeyConflictContext context;
    private final KeyModifier modifier;
    private final InputConstants.Key key;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Type type,
            int keyCode, String category) {
        this.context = context;
        this.modifier = modifier;
        this.key = new InputConstants.Key(type, keyCode);
    }

    /** A press of the key: counted by every registered mapping that is active and matches it. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            if (mapping.isActiveAndMatches(key)) {
                mapping.clickCount++;
            }
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Whether the key is this mapping's key, whatever the modifier and the context. */
    public boolean matches(int keyCode, int scanCode) {
        return key.equals(InputConstants.getKey(keyCode, scanCode));
    }

    public KeyModifier getKeyModifier() {
        return modifier;
    }

    public boolean isActiveAndMatches(InputConstants.Key key) {
        return this.key.equals(key) && context.isActive() && modifier.isActive(context);
    }
}
