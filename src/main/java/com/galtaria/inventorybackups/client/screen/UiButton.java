/*
 * A clickable, drawable rectangle whose position, label and style stay mutable after construction;
 * TimelinePanel restyles and relabels buttons each frame. tooltip and color return this so they
 * can be chained onto the constructor. click runs the action only when the button is enabled and
 * contains the point. render picks a fill and border for the style, brightens them on hover, and
 * centres an ellipsized label.
 */
package com.galtaria.inventorybackups.client.screen;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.jetbrains.annotations.Nullable;

/** A flat button with a fill and border per style, brightened on hover.
 *  Tooltip is optional. */
final class UiButton {
    enum Style { NORMAL, PRIMARY, ACTIVE, GHOST, DANGER }

    int x, y, w, h;
    Component label;
    Style style;
    /**
     * A disabled button ignores clicks, shows no hover and draws its text in grey.
     */
    boolean enabled = true;
    int textColor = 0xFFE6E8EB;
    @Nullable
    Component tooltip;
    private final Runnable action;

    UiButton(int x, int y, int w, int h, Component label, Style style, Runnable action) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.label = label;
        this.style = style;
        this.action = action;
    }

    UiButton tooltip(Component text) {
        this.tooltip = text;
        return this;
    }

    UiButton color(int color) {
        this.textColor = color;
        return this;
    }

    boolean contains(double px, double py) {
        // Right and bottom edges are exclusive, so adjacent buttons never both claim a point.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    boolean click(double mx, double my) {
        if (!enabled || !contains(mx, my)) return false;
        action.run();
        return true;
    }

    void render(GuiGraphics g, Font font, int mx, int my) {
        boolean hover = enabled && contains(mx, my);
        int fill, border;
        switch (style) {
            case PRIMARY -> {
                fill = 0xFF1F5C3A;
                border = 0xFF4FD17A;
            }
            case ACTIVE -> {
                fill = 0xFF284A73;
                border = 0xFF5AA9FF;
            }
            case GHOST -> {
                fill = 0xFF101217;
                border = 0xFF363C47;
            }
            case DANGER -> {
                fill = 0xFF5C2A2A;
                border = 0xFFF05F5F;
            }
            default -> {
                fill = 0xFF1F232B;
                border = 0xFF363C47;
            }
        }
        if (hover) {
            fill = brighter(fill);
            // NORMAL and GHOST take a light grey border on hover; the coloured styles keep their
            // own border.
            border = style == Style.NORMAL || style == Style.GHOST ? 0xFF8B93A1 : border;
        }
        Theme.box(g, x, y, w, h, fill, border);
        int color = enabled ? textColor : 0xFF5C6370;
        // The label is cut to w - 6 so it keeps 3 pixels each side; (h - 8) / 2 centres 8-pixel
        // text, so h 13 puts it at y + 2.
        FormattedCharSequence shown = Theme.ellipsize(font, label, w - 6);
        g.drawString(font, shown, x + (w - font.width(shown)) / 2, y + (h - 8) / 2, color, false);
    }

    /**
     * Adds 14 to each channel, capped at 255, and forces full alpha: 0xFF1F232B becomes
     * 0xFF2D3139.
     */
    private static int brighter(int color) {
        int r = Math.min(255, ((color >> 16) & 255) + 14);
        int g = Math.min(255, ((color >> 8) & 255) + 14);
        int b = Math.min(255, (color & 255) + 14);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
