/*
 * Builds the client config spec in one static pass. It has a single "screen" section holding the
 * playback speed, the default timeline zoom, the clock format, change highlighting, slot history
 * tooltips and whether to reopen the last shown player. Each option gets a translation key under
 * one shared prefix. Other client classes read the values through the public fields, and the mod
 * entry point registers SPEC.
 */
package com.galtaria.inventorybackups.client;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class ClientConfig {

    public enum Zoom {
        HOUR, DAY, WEEK, ALL
    }

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.IntValue PLAY_SPEED;
    public static final ModConfigSpec.EnumValue<Zoom> DEFAULT_ZOOM;
    public static final ModConfigSpec.BooleanValue CLOCK_24H;
    public static final ModConfigSpec.BooleanValue HIGHLIGHT_CHANGES;
    public static final ModConfigSpec.BooleanValue SLOT_HISTORY;
    public static final ModConfigSpec.BooleanValue REMEMBER_PLAYER;

    static {
        // Everything defined before the pop below lands in the "screen" section, so the file keys
        // become screen.playSpeed, screen.defaultZoom and so on.
        BUILDER.translation(key("screen")).push("screen");

        // Values outside 1 to 20 fail the range check, and the default is 4 entries per second.
        PLAY_SPEED = BUILDER.comment("Entries per second when the timeline plays.")
                .translation(key("playSpeed"))
                .defineInRange("playSpeed", 4, 1, 20);
        DEFAULT_ZOOM = BUILDER.comment("Zoom of the timeline when a player is opened.")
                .translation(key("defaultZoom"))
                .defineEnum("defaultZoom", Zoom.DAY);
        CLOCK_24H = BUILDER.comment("Show times with a 24 hour clock.")
                .translation(key("clock24h"))
                .define("clock24h", true);
        HIGHLIGHT_CHANGES = BUILDER.comment("Color slots that changed compared with the previous entry (or pin A or B).")
                .translation(key("highlightChanges"))
                .define("highlightChanges", true);
        SLOT_HISTORY = BUILDER.comment("Show when and where an item got into its slot in item tooltips.")
                .translation(key("slotHistory"))
                .define("slotHistory", true);
        REMEMBER_PLAYER = BUILDER.comment("Reopen the screen on the player that was shown last.")
                .translation(key("rememberPlayer"))
                .define("rememberPlayer", true);

        BUILDER.pop();
    }

    /**
     * This is declared after the static block because static initialisers run in textual order.
     * Building here therefore happens only once every value is defined and the section is popped.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /**
     * Prefixes a short name with the configuration namespace, so "playSpeed" becomes
     * "inventorybackups.configuration.playSpeed".
     */
    private static String key(String name) {
        return "inventorybackups.configuration." + name;
    }

    private ClientConfig() {
    }
}
