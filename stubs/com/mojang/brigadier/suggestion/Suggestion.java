// Stand-in for brigadier's com.mojang.brigadier.suggestion.Suggestion: a text to put over a span of the line, with an optional tooltip.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

public class Suggestion {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    public Message getTooltip() {
        return tooltip;
    }

    /** The line with this suggestion typed over its span. */
    public String apply(String input) {
        return input.substring(0, range.getStart()) + text + input.substring(range.getEnd());
    }

    /** The same suggestion over a wider span of the command, carrying the surrounding text along. */
    Suggestion expand(String command, StringRange wider) {
        if (wider.getStart() == range.getStart() && wider.getEnd() == range.getEnd()) {
            return this;
        }
        return new Suggestion(wider, command.substring(wider.getStart(), range.getStart()) + text
                + command.substring(range.getEnd(), wider.getEnd()), tooltip);
    }
}
