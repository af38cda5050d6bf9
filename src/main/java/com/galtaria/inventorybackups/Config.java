package com.galtaria.inventorybackups;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class Config {

    /** What happens to the 2.x backup folder once it is imported. */
    public enum LegacyAction {
        ARCHIVE, KEEP
    }

    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue TICK_SAVE_ENABLED;
    public static final ModConfigSpec.IntValue PRESERVATION_PERIOD;
    public static final ModConfigSpec.BooleanValue DEAD_SAVE_ENABLED;
    public static final ModConfigSpec.BooleanValue JOIN_SAVE_ENABLED;
    public static final ModConfigSpec.BooleanValue QUIT_SAVE_ENABLED;
    public static final ModConfigSpec.IntValue RETENTION_DAYS;
    public static final ModConfigSpec.BooleanValue CONTAINER_SESSIONS;
    public static final ModConfigSpec.IntValue PERMISSION_LEVEL;

    public static final ModConfigSpec.BooleanValue ENDER_CHEST_ENABLED;
    public static final ModConfigSpec.BooleanValue ENDER_CHEST_TICK_SAVE_ENABLED;
    public static final ModConfigSpec.BooleanValue ENDER_CHEST_DEAD_SAVE_ENABLED;
    public static final ModConfigSpec.BooleanValue ENDER_CHEST_JOIN_SAVE_ENABLED;
    public static final ModConfigSpec.BooleanValue ENDER_CHEST_QUIT_SAVE_ENABLED;
    public static final ModConfigSpec.BooleanValue ENDER_CHEST_OPEN_SAVE_ENABLED;

    public static final ModConfigSpec.ConfigValue<String> DIRECTORY;
    public static final ModConfigSpec.IntValue KEYFRAME_INTERVAL;
    public static final ModConfigSpec.IntValue KEEP_ALL_HOURS;
    public static final ModConfigSpec.IntValue HOURLY_DAYS;
    public static final ModConfigSpec.IntValue IMPORTANT_DAYS;
    public static final ModConfigSpec.IntValue PLAYER_BUDGET_MB;
    public static final ModConfigSpec.IntValue TOTAL_BUDGET_MB;
    public static final ModConfigSpec.IntValue CLEANUP_INTERVAL_MINUTES;
    public static final ModConfigSpec.EnumValue<LegacyAction> LEGACY_BACKUPS;

    public static final ModConfigSpec.IntValue MAX_RESULTS;
    public static final ModConfigSpec.IntValue PROBABLE_LINK_SECONDS;
    public static final ModConfigSpec.IntValue PROBABLE_LINK_DISTANCE;

    static {
        // The general and enderchest paths are the 2.x ones, so old files keep loading.
        BUILDER.translation(key("general")).push("general");
        TICK_SAVE_ENABLED = BUILDER.comment("Save a backup when the inventory changes.")
                .translation(key("tickSaveEnabled"))
                .define("tickSaveEnabled", true);
        PRESERVATION_PERIOD = BUILDER.comment("No longer used since 3.0.")
                .translation(key("preservationPeriod"))
                .defineInRange("preservationPeriod", 20, 0, Integer.MAX_VALUE);
        DEAD_SAVE_ENABLED = BUILDER.comment("Save a backup when a player dies.")
                .translation(key("deadSaveEnabled"))
                .define("deadSaveEnabled", true);
        JOIN_SAVE_ENABLED = BUILDER.comment("Save a backup when a player joins.")
                .translation(key("joinSaveEnabled"))
                .define("joinSaveEnabled", true);
        QUIT_SAVE_ENABLED = BUILDER.comment("Save a backup when a player leaves.")
                .translation(key("quitSaveEnabled"))
                .define("quitSaveEnabled", true);
        RETENTION_DAYS = BUILDER.comment("Days during which one backup per day is kept.")
                .translation(key("retentionDays"))
                .defineInRange("retentionDays", 30, 1, 36500);
        CONTAINER_SESSIONS = BUILDER.comment("Record what players put into and take from containers.")
                .translation(key("containerSessions"))
                .define("containerSessions", true);
        PERMISSION_LEVEL = BUILDER.comment("Operator level that grants the commands when no permission mod decides.")
                .translation(key("permissionLevel"))
                .defineInRange("permissionLevel", 2, 0, 4);
        BUILDER.pop();

        BUILDER.translation(key("enderchest")).push("enderchest");
        ENDER_CHEST_ENABLED = BUILDER.comment("Back up the Ender Chest with the inventory.")
                .translation(key("enderChestEnabled"))
                .define("enderChestEnabled", true);
        ENDER_CHEST_TICK_SAVE_ENABLED = BUILDER.comment("Save a backup when the Ender Chest changes.")
                .translation(key("enderChestTickSaveEnabled"))
                .define("enderChestTickSaveEnabled", true);
        ENDER_CHEST_DEAD_SAVE_ENABLED = BUILDER.comment("No longer used since 3.0.")
                .translation(key("enderChestDeadSaveEnabled"))
                .define("enderChestDeadSaveEnabled", true);
        ENDER_CHEST_JOIN_SAVE_ENABLED = BUILDER.comment("No longer used since 3.0.")
                .translation(key("enderChestJoinSaveEnabled"))
                .define("enderChestJoinSaveEnabled", true);
        ENDER_CHEST_QUIT_SAVE_ENABLED = BUILDER.comment("No longer used since 3.0.")
                .translation(key("enderChestQuitSaveEnabled"))
                .define("enderChestQuitSaveEnabled", true);
        ENDER_CHEST_OPEN_SAVE_ENABLED = BUILDER.comment("No longer used since 3.0.")
                .translation(key("enderChestOpenSaveEnabled"))
                .define("enderChestOpenSaveEnabled", true);
        BUILDER.pop();

        BUILDER.translation(key("storage")).push("storage");
        DIRECTORY = BUILDER.comment("Backup folder. Empty keeps it in the world folder; otherwise relative to the server folder.")
                .translation(key("directory"))
                .define("directory", "");
        KEYFRAME_INTERVAL = BUILDER.comment("Entries between two full entries of a day file.")
                .translation(key("keyframeInterval"))
                .defineInRange("keyframeInterval", 32, 1, 1024);
        KEEP_ALL_HOURS = BUILDER.comment("Hours during which every backup is kept.")
                .translation(key("keepAllHours"))
                .defineInRange("keepAllHours", 24, 0, 8760);
        HOURLY_DAYS = BUILDER.comment("Days during which one backup per hour is kept.")
                .translation(key("hourlyDays"))
                .defineInRange("hourlyDays", 7, 0, 36500);
        IMPORTANT_DAYS = BUILDER.comment("Days during which deaths, restores and edits are kept.")
                .translation(key("importantDays"))
                .defineInRange("importantDays", 90, 0, 36500);
        PLAYER_BUDGET_MB = BUILDER.comment("Most megabytes per player; 0 for no limit.")
                .translation(key("playerBudgetMb"))
                .defineInRange("playerBudgetMb", 0, 0, 1_000_000);
        TOTAL_BUDGET_MB = BUILDER.comment("Most megabytes in all; 0 for no limit.")
                .translation(key("totalBudgetMb"))
                .defineInRange("totalBudgetMb", 0, 0, 1_000_000);
        CLEANUP_INTERVAL_MINUTES = BUILDER.comment("Minutes between two cleanups.")
                .translation(key("cleanupIntervalMinutes"))
                .defineInRange("cleanupIntervalMinutes", 30, 1, 10080);
        LEGACY_BACKUPS = BUILDER.comment("What to do with the 2.x InventoryLog folder once it is imported.")
                .translation(key("legacyBackups"))
                .defineEnum("legacyBackups", LegacyAction.ARCHIVE);
        BUILDER.pop();

        BUILDER.translation(key("search")).push("search");
        MAX_RESULTS = BUILDER.comment("Most results of one search or list.")
                .translation(key("maxResults"))
                .defineInRange("maxResults", 100, 2, 10000);
        PROBABLE_LINK_SECONDS = BUILDER.comment("Seconds within which a vanished and a new stack are probably the same.")
                .translation(key("probableLinkSeconds"))
                .defineInRange("probableLinkSeconds", 15, 0, 3600);
        PROBABLE_LINK_DISTANCE = BUILDER.comment("Blocks within which a vanished and a new stack are probably the same.")
                .translation(key("probableLinkDistance"))
                .defineInRange("probableLinkDistance", 24, 0, 1024);
        BUILDER.pop();
    }

    /** Built below the static block, after every value is defined. */
    public static final ModConfigSpec SPEC = BUILDER.build();

    /** The 2.x values nothing reads any more; they stay so that old files load. */
    public static final List<ModConfigSpec.ConfigValue<?>> DEPRECATED_VALUES = List.of(
            PRESERVATION_PERIOD, ENDER_CHEST_DEAD_SAVE_ENABLED, ENDER_CHEST_JOIN_SAVE_ENABLED,
            ENDER_CHEST_QUIT_SAVE_ENABLED, ENDER_CHEST_OPEN_SAVE_ENABLED);

    /** Quiet ticks after a change before it is saved. */
    public static long settleTicks() {
        return 20;
    }

    /** Most ticks a change waits while changes keep coming. */
    public static long maxDelayTicks() {
        return 200;
    }

    /** Ticks between two scans for changes that fire no event. */
    public static long scanTicks() {
        return 100;
    }

    private static String key(String name) {
        return "inventorybackups.configuration." + name;
    }

    private Config() {
    }
}
