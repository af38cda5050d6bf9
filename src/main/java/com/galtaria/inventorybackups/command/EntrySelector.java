package com.galtaria.inventorybackups.command;

import com.galtaria.inventorybackups.storage.Entry;
import com.galtaria.inventorybackups.storage.Trigger;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.OptionalLong;

/**
 * Converts between millisecond epochs and the human-readable second-resolution timestamps shown in
 * commands. {@code latest} means "newest".
 */
public final class EntrySelector {
    /** Resolves to the newest entry. */
    public static final String LATEST = "latest";

    /**
     * Hyphens keep the name form free of spaces and colons, unlike DISPLAY, so it can be typed as
     * one token.
     */
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
    private static final DateTimeFormatter DISPLAY = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * This is the length of a formatted NAME. Parsing reads exactly this many leading characters.
     */
    private static final int NAME_LENGTH = 19;
    /** Keeps the digit form within the range of a long. */
    private static final int MAX_DIGITS = 18;

    private EntrySelector() {}

    /**
     * A millisecond epoch, {@link #LATEST}, or a timestamp name ({@code yyyy-MM-dd-HH-mm-ss}).
     * {@link Long#MAX_VALUE} stands for {@code latest}; empty when the token is none of these.
     *
     * <p>A timestamp name is one second wide, but the state store works in milliseconds, so it
     * selects the end of that second (+999ms).
     */
    public static OptionalLong parse(String token) {
        // The match is case-insensitive. Long.MAX_VALUE is the sentinel for the newest state.
        if (token.equalsIgnoreCase(LATEST)) {
            return OptionalLong.of(Long.MAX_VALUE);
        }
        // The empty string is excluded here, so it reaches the last return and comes back empty.
        if (!token.isEmpty() && token.length() <= MAX_DIGITS && token.chars().allMatch(Character::isDigit)) {
            return OptionalLong.of(Long.parseLong(token));
        }
        // Characters after the first NAME_LENGTH are ignored, so a valid name followed by extra
        // text still parses.
        if (token.length() >= NAME_LENGTH) {
            try {
                var parsed = LocalDateTime.parse(token.substring(0, NAME_LENGTH), NAME);
                // Names are read in the system default zone, the same zone name() writes with. For
                // example, a second starting at epoch 1,700,000,000,000 selects 1,700,000,000,999.
                return OptionalLong.of(parsed.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + 999);
            } catch (DateTimeParseException ignored) {
                return OptionalLong.empty();
            }
        }
        return OptionalLong.empty();
    }

    /** Human-readable, second precision. */
    public static String display(long time) {
        // Milliseconds are dropped, so entries in the same second display alike.
        return DISPLAY.format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()));
    }

    /** Timestamp name ({@code yyyy-MM-dd-HH-mm-ss}), also what filters are matched against. */
    public static String name(long time) {
        return NAME.format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()));
    }

    /**
     * A filter token is either a trigger key, one of its aliases, or a prefix of the timestamp
     * name.
     */
    public static boolean matches(Entry entry, String filter) {
        // An empty filter matches every entry.
        if (filter.isEmpty()) {
            return true;
        }
        // Trigger keys are checked first, then aliases. A filter equal to either never falls back
        // to timestamp-prefix matching.
        Trigger trigger = Trigger.byKey(filter);
        // Aliases for trigger keys.
        if (trigger == null) {
            trigger = switch (filter) {
                case "auto" -> Trigger.CHANGE;
                case "open" -> Trigger.CONTAINER;
                default -> null;
            };
        }
        if (trigger != null) {
            return entry.trigger() == trigger;
        }
        // The prefix is matched against the hyphenated name form, so a filter must use hyphens
        // where the display uses spaces or colons.
        return name(entry.time()).startsWith(filter);
    }
}
