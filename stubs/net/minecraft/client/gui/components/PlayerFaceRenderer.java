// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.components.PlayerFaceRenderer: a face square in the skin's colours.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.PlayerSkin;

public final class PlayerFaceRenderer {
    private PlayerFaceRenderer() {
    }

    /** Skin and hair colours come from the texture id; the eyes sit at half the height. */
    public static void draw(GuiGraphics g, PlayerSkin skin, int x, int y, int size) {
        int hash = skin.texture().hashCode();
        g.fill(x, y, x + size, y + size, 0xFF000000 | (hash & 0x3F3F3F) + 0xA07050);
        g.fill(x, y, x + size, y + size / 4, 0xFF000000 | (hash >>> 8 & 0x3F3F3F) + 0x201008);
        int eye = Math.max(1, size / 8);
        g.fill(x + size / 4, y + size / 2, x + size / 4 + eye, y + size / 2 + eye, 0xFF202060);
        g.fill(x + size * 3 / 4 - eye, y + size / 2, x + size * 3 / 4, y + size / 2 + eye, 0xFF202060);
    }
}
