// Stand-in for Minecraft 1.21.1's net.minecraft.client.gui.Font: a fixed-width font, 6 px a character (7 bold), with word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /**
     * Every glyph advances 6 px here, 7 when bold; Minecraft uses each glyph's own advance (narrow
     * letters such as 'i' take less), plus 1 when bold.
     */
    public static int advance(Style style) {
        return style.isBold() ? 7 : 6;
    }

    /**
     * Counts every code point, § codes included, and ignores bold; Minecraft skips formatting
     * codes when measuring a string.
     */
    public int width(String text) {
        return text.codePointCount(0, text.length()) * 6;
    }

    public int width(FormattedText text) {
        return width(Language.getInstance().getVisualOrder(text));
    }

    public int width(FormattedCharSequence text) {
        int[] width = {0};
        text.accept((pos, style, cp) -> {
            width[0] += advance(style);
            return true;
        });
        return width[0];
    }

    /** The longest start of the text that fits in maxWidth, styles kept. */
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        List<FormattedText> parts = new ArrayList<>();
        int[] left = {maxWidth};
        text.visit((style, part) -> {
            int end = 0;
            while (end < part.length() && left[0] >= advance(style)) {
                left[0] -= advance(style);
                end += Character.charCount(part.codePointAt(end));
            }
            parts.add(FormattedText.of(part.substring(0, end), style));
            return end < part.length() ? Optional.of(Boolean.TRUE) : Optional.empty();
        }, Style.EMPTY);
        return FormattedText.composite(parts.toArray(FormattedText[]::new));
    }

    /** Word-wrapped lines no wider than maxWidth (a word longer than a line is cut); '\n' breaks a line. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Style> styles = new ArrayList<>();
        List<Integer> chars = new ArrayList<>();
        Language.getInstance().getVisualOrder(text).accept((pos, style, cp) -> {
            styles.add(style);
            chars.add(cp);
            return true;
        });
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start < chars.size()) {
            int end = start, width = 0, space = -1;
            while (end < chars.size() && chars.get(end) != '\n' && (end == start || width + advance(styles.get(end)) <= maxWidth)) {
                if (chars.get(end) == ' ') {
                    space = end;
                }
                width += advance(styles.get(end++));
            }
            boolean wrapped = end < chars.size() && chars.get(end) != '\n';
            if (wrapped && chars.get(end) != ' ' && space > start) {
                end = space;
            }
            lines.add(line(styles.subList(start, end), chars.subList(start, end)));
            start = end < chars.size() && (chars.get(end) == '\n' || chars.get(end) == ' ') ? end + 1 : end;
        }
        return lines;
    }

    private static FormattedCharSequence line(List<Style> styles, List<Integer> chars) {
        List<Style> s = List.copyOf(styles);
        List<Integer> c = List.copyOf(chars);
        return sink -> {
            for (int i = 0; i < c.size(); i++) {
                if (!sink.accept(i, s.get(i), c.get(i))) {
                    return false;
                }
            }
            return true;
        };
    }
}
