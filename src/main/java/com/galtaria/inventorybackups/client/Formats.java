/*
 * Turns epoch millisecond timestamps into display text in the system time zone. The locale comes
 * from the game language, and the pattern follows the 24 hour clock option. time shortens recent
 * dates, tick picks a label pattern from the spacing between timeline ticks, and ago gives
 * relative translatable text. place shortens vanilla dimension names.
 */
package com.galtaria.inventorybackups.client;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Formatting helpers that follow the language and the clock format setting.
 */
public final class Formats {

    private Formats() {
    }

    private static Locale locale() {
        String code = Minecraft.getInstance().options.languageCode;
        // Game language codes use an underscore, for example en_us, while language tags need a
        // hyphen, en-us.
        return Locale.forLanguageTag(code.replace('_', '-'));
    }

    private static String clock() {
        return ClientConfig.CLOCK_24H.get() ? "HH:mm" : "h:mm a";
    }

    private static ZonedDateTime zoned(long time) {
        return Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault());
    }

    public static String time(long time) {
        ZonedDateTime when = zoned(time);
        LocalDate today = LocalDate.now();
        String clock = clock();
        String seconds = ClientConfig.CLOCK_24H.get() ? "HH:mm:ss" : "h:mm:ss a";
        // Times today show seconds. Dates after the day six days back, that is up to five days ago
        // or any later date, show the weekday and clock. Older times show year-month-day and
        // clock. For example, three days ago at 14:05 with the 24 hour clock gives the abbreviated
        // weekday followed by "14:05".
        if (when.toLocalDate().equals(today)) {
            return DateTimeFormatter.ofPattern(seconds, locale()).format(when);
        }
        if (when.toLocalDate().isAfter(today.minusDays(6))) {
            return DateTimeFormatter.ofPattern("EEE " + clock, locale()).format(when);
        }
        return DateTimeFormatter.ofPattern("yyyy-MM-dd " + clock, locale()).format(when);
    }

    public static String full(long time) {
        String seconds = ClientConfig.CLOCK_24H.get() ? "HH:mm:ss" : "h:mm:ss a";
        return DateTimeFormatter.ofPattern("yyyy-MM-dd " + seconds, locale()).format(zoned(time));
    }

    /** Tick labels depend on the span between the ticks (and up to 48 hour the clock). */
    public static String tick(long time, long span) {
        String pattern;
        // 86,400,000 ms is one day. Spans up to two days are labelled with the clock, spans up to
        // fourteen days with weekday and day of month, and longer spans with month and day.
        if (span <= 2L * 86_400_000L) {
            pattern = clock();
        } else if (span <= 14L * 86_400_000L) {
            pattern = "EEE d";
        } else {
            pattern = "MMM d";
        }
        return DateTimeFormatter.ofPattern(pattern, locale()).format(zoned(time));
    }

    public static String clockNow() {
        return DateTimeFormatter.ofPattern(clock(), locale()).format(ZonedDateTime.now());
    }

    public static Component ago(long time) {
        // Clamped at zero, so a slightly future timestamp reads as now. Under an hour counts
        // minutes, under 48 hours counts whole hours, then whole days. For example, 3000 minutes
        // is past 2880 and gives 3000 / 1440 = 2 days.
        long minutes = Math.max(0L, (System.currentTimeMillis() - time) / 60_000L);
        if (minutes < 1L) {
            return Component.translatable("inventorybackups.ui.ago.now");
        }
        if (minutes < 60L) {
            return Component.translatable("inventorybackups.ui.ago.minutes", minutes);
        }
        if (minutes < 60L * 48L) {
            return Component.translatable("inventorybackups.ui.ago.hours", minutes / 60L);
        }
        return Component.translatable("inventorybackups.ui.ago.days", minutes / (60L * 24L));
    }

    /** Compact place string for small spaces: vanilla dimensions by their path name only. */
    public static String place(String dimension, int x, int y, int z) {
        // Vanilla dimensions drop their namespace, so minecraft:the_nether at 10 64 -3 becomes
        // "the_nether 10 64 -3". Unparsable and non-vanilla ids stay whole.
        ResourceLocation id = ResourceLocation.tryParse(dimension);
        String name = id != null && id.getNamespace().equals("minecraft") ? id.getPath() : dimension;
        return name + " " + x + " " + y + " " + z;
    }
}
