package com.galtaria.inventorybackups.client.screen;

import com.galtaria.inventorybackups.storage.Trigger;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Flat drawing helpers shared by the admin screen's panels. Colors are ARGB; text has no shadow. */
final class Theme {

    private static final String ELLIPSIS = "…";

    private Theme() {
    }

    static void box(GuiGraphics g, int x, int y, int w, int h, int fill, int border) {
        g.fill(x, y, x + w, y + h, border);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
    }

    static void outline(GuiGraphics g, int x, int y, int w, int h, int color) {
        hline(g, x, y, w, color);
        hline(g, x, y + h - 1, w, color);
        vline(g, x, y + 1, h - 2, color);
        vline(g, x + w - 1, y + 1, h - 2, color);
    }

    static void hline(GuiGraphics g, int x, int y, int w, int color) {
        g.fill(x, y, x + w, y + 1, color);
    }

    static void vline(GuiGraphics g, int x, int y, int h, int color) {
        g.fill(x, y, x + 1, y + h, color);
    }

    /** An 18×18 inventory cell with a dark rim. */
    static void slot(GuiGraphics g, int x, int y, int fill) {
        box(g, x, y, 18, 18, fill, 0xFF14161B);
    }

    static void text(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        g.drawString(font, text, x, y, color, false);
    }

    static void text(GuiGraphics g, Font font, String text, int x, int y, int color) {
        g.drawString(font, text, x, y, color, false);
    }

    /** Cut with an ellipsis to maxWidth; nothing is drawn when maxWidth is 0 or less. */
    static void text(GuiGraphics g, Font font, Component text, int x, int y, int maxWidth, int color) {
        if (maxWidth > 0) {
            g.drawString(font, ellipsize(font, text, maxWidth), x, y, color, false);
        }
    }

    static void textCentered(GuiGraphics g, Font font, Component text, int centerX, int y, int color) {
        text(g, font, text, centerX - font.width(text) / 2, y, color);
    }

    static void textRight(GuiGraphics g, Font font, Component text, int rightX, int y, int color) {
        text(g, font, text, rightX - font.width(text), y, color);
    }

    /** Word-wraps into at most maxLines lines 10px apart and returns how many were drawn. */
    static int wrapped(GuiGraphics g, Font font, Component text, int x, int y, int width, int maxLines, int color) {
        List<FormattedCharSequence> lines = font.split(text, width);
        int count = Math.max(0, Math.min(maxLines, lines.size()));
        for (int i = 0; i < count; i++) {
            g.drawString(font, lines.get(i), x, y + i * 10, color, false);
        }
        return count;
    }

    static FormattedCharSequence ellipsize(Font font, Component text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return Language.getInstance().getVisualOrder(text);
        }
        FormattedText cut = font.substrByWidth(text, maxWidth - font.width(ELLIPSIS));
        return Language.getInstance().getVisualOrder(FormattedText.composite(cut, FormattedText.of(ELLIPSIS)));
    }

    /**
     * Shrinks the widest entries one pixel at a time until the sum fits in total. The length is
     * kept and no entry goes below 0; entries that already fit are returned unchanged.
     */
    static int[] fit(int[] widths, int total) {
        int[] out = widths.clone();
        int sum = 0;
        for (int w : out) sum += w;
        while (sum > total) {
            int widest = 0;
            for (int i = 1; i < out.length; i++) {
                if (out[i] > out[widest]) widest = i;
            }
            if (out.length == 0 || out[widest] <= 0) break;
            out[widest]--;
            sum--;
        }
        return out;
    }

    /** Opaque mark color of each trigger, shared by the timeline, its legend and the details. */
    static int color(Trigger trigger) {
        return switch (trigger) {
            case JOIN -> 0xFF4FD17A;
            case QUIT -> 0xFF8B93A1;
            case DEATH -> 0xFFF05F5F;
            case CHANGE -> 0xFF5AA9FF;
            case CONTAINER -> 0xFFF2C14E;
            case EDIT -> 0xFFFF8A3D;
            case RESTORE -> 0xFFB48CFF;
            case COMMAND -> 0xFF55D6C2;
            case IMPORT -> 0xFFE879C8;
        };
    }
}
