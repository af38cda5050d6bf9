// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Gui: the in-game HUD, here only the overlay message above the hotbar.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public class Gui {
    private final Minecraft minecraft;
    @Nullable
    private Component overlayMessage;
    private int overlayTime;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Shown for 60 ticks. */
    public void setOverlayMessage(Component message, boolean animate) {
        // animate is ignored here; in Minecraft it makes the message cycle through colours while
        // shown.
        overlayMessage = message;
        overlayTime = 60;
    }

    public void tick() {
        if (overlayTime > 0) {
            overlayTime--;
        }
    }

    public void render(GuiGraphics g, float partialTick) {
        if (overlayTime > 0 && overlayMessage != null) {
            Font font = minecraft.font;
            g.drawString(font, overlayMessage, (g.guiWidth() - font.width(overlayMessage)) / 2, g.guiHeight() - 68,
                    0xFFFFFFFF, true);
        }
    }
}
