/*
 * Converts a folder of per-player JSON backups into store captures once. run first lists the
 * inventory and enderchest folders by player UUID and turns each file name's leading local
 * date-time into a Backup; then, per player, it sorts them by time, skips any not newer than the
 * store's newest entry, reads each through read and folds it into a running slot map that is
 * written as a full Capture. Because that map carries over, each capture holds the latest
 * inventory and the latest Ender Chest seen so far. finish then moves the folder away or writes a
 * marker, and either one makes later runs return null.
 */
package com.galtaria.inventorybackups.storage;

import com.galtaria.inventorybackups.Config;
import com.galtaria.inventorybackups.InventoryBackups;
import com.galtaria.inventorybackups.backup.Slots;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.nbt.TagParser;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Imports the backups of version 2.x once: {@code <kind>/<uuid>/<time>[-word].json}
 * files under {@code InventoryLog/}, each holding {@code {"data":[{"index":i,"nbt":"<SNBT>"}]}}.
 * Every file becomes a full capture; an inventory file replaces the inventory
 * and keeps the Ender Chest, an Ender Chest file the other way round.
 */
public final class LegacyImporter
{
    /**
     * The pattern is 19 characters long, which is why run parses name.substring(0, 19).
     */
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyy-MM-dd-HH-mm-ss");
    /** Left in the store under {@link Config.LegacyAction#KEEP}, so the kept folder is not imported again. */
    private static final String MARKER = "legacy-imported.txt";

    /**
     * @param files        the imported files
     * @param players      the players with at least one imported file
     * @param skippedFiles the files that could not be read
     */
    public record Result(int files, int players, int skippedFiles)
    {
    }

    /**
     * ender tells which half of the slots the file fills; trigger comes from the file name.
     */
    private record Backup(long time, boolean ender, Path file, Trigger trigger)
    {
    }

    private LegacyImporter()
    {
    }

    /**
     * Runs on the IO thread.
     *
     * @param legacy the 2.x folder
     * @return what was imported, or {@code null} when there is nothing to import
     */
    @Nullable
    public static Result run(BackupStore store, Path legacy, Config.LegacyAction action)
    {
        var marker = store.root().resolve(MARKER);
        // null is returned only here; once the scan starts, a Result comes back even when every
        // count is zero.
        if (!Files.isDirectory(legacy) || Files.exists(marker))
            return null;

        // Counts files with unparsable names as well as files read fails on; folders with non-UUID
        // names and non-JSON files are not counted.
        int skipped = 0;
        // Ordering players by UUID keeps the import order the same from run to run.
        var backups = new TreeMap<UUID, List<Backup>>();
        // The inventory folder is listed before the enderchest folder.
        for (boolean ender : new boolean[]{false, true})
        {
            var kind = legacy.resolve(ender ? "enderchest" : "inventory");
            if (!Files.isDirectory(kind))
                continue;
            try (Stream<Path> dirs = Files.list(kind))
            {
                for (Path dir : dirs.toList())
                {
                    UUID player;
                    try
                    {
                        player = UUID.fromString(dir.getFileName().toString());
                    }
                    catch (IllegalArgumentException ignored)
                    {
                        continue;
                    }
                    // An IOException here reaches the catch below, which ends the listing of the
                    // whole kind folder and logs it.
                    try (Stream<Path> files = Files.list(dir))
                    {
                        for (Path file : files.toList())
                        {
                            String name = file.getFileName().toString();
                            if (!name.endsWith(".json"))
                                continue;
                            try
                            {
                                // Names hold a local time without zone, so the system zone is
                                // applied; a name shorter than 19 characters throws and is counted
                                // as skipped.
                                long time = LocalDateTime.parse(name.substring(0, 19), NAME)
                                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
                                // Only a remainder of exactly "-death.json" marks a death; any
                                // other suffix, including a bare ".json", reads as an import.
                                var trigger = name.substring(19).equals("-death.json") ? Trigger.DEATH : Trigger.IMPORT;
                                backups.computeIfAbsent(player, key -> new ArrayList<>())
                                        .add(new Backup(time, ender, file, trigger));
                            }
                            catch (RuntimeException exception)
                            {
                                InventoryBackups.LOGGER.warn("Skipping the 2.x backup {}: its name holds no time", file);
                                skipped++;
                            }
                        }
                    }
                }
            }
            catch (IOException exception)
            {
                InventoryBackups.LOGGER.error("Could not list the 2.x backups in {}", kind, exception);
            }
        }

        int imported = 0;
        int players = 0;
        for (Map.Entry<UUID, List<Backup>> player : backups.entrySet())
        {
            var uuid = player.getKey();
            var info = store.playerInfo(uuid);
            // Without stored player info, the UUID text stands as the name.
            var name = info == null ? uuid.toString() : info.name();
            // Entries are only appended in time order, so nothing at or before the newest one is imported.
            long newest = store.latest(uuid).map(view -> view.entry().time()).orElse(Long.MIN_VALUE);
            // The player's slot state so far; it starts empty, so the first capture holds only the
            // half its file fills.
            Int2ObjectMap<ItemStack> state = new Int2ObjectOpenHashMap<>();
            int before = imported;
            // Within the same second, an inventory file is applied before an Ender Chest file,
            // since false sorts before true.
            player.getValue().sort(Comparator.comparingLong(Backup::time).thenComparing(Backup::ender));
            for (var backup : player.getValue())
            {
                // With no stored entries, newest is Long.MIN_VALUE and every backup is newer.
                if (backup.time() <= newest)
                {
                    InventoryBackups.LOGGER.warn("Skipping the 2.x backup {}: {} has newer backups", backup.file(), uuid);
                    continue;
                }
                var items = read(store, backup);
                if (items == null)
                {
                    skipped++;
                    continue;
                }
                // Only the half matching this file is replaced; an inventory file at t1 and an
                // Ender Chest file at t2 give a capture at t2 holding both.
                state.keySet().removeIf((int slot) -> Slots.isEnderChest(slot) == backup.ender());
                state.putAll(items);
                // The state is copied for each capture because the next backup changes it in
                // place.
                store.write(new Capture(uuid, name, backup.time(), backup.trigger(), EntryContext.NONE, true, true,
                        new Int2ObjectOpenHashMap<>(state)));
                imported++;
            }
            if (imported > before)
                players++;
        }
        store.saveDirectory();
        // finish runs even when files were skipped, so the marker or the move keeps those files
        // from being tried again.
        finish(legacy, marker, action);
        return new Result(imported, players, skipped);
    }

    /**
     * @return the readable items of a file by slot number, or {@code null} when
     * the file cannot be read
     */
    @Nullable
    private static Int2ObjectMap<ItemStack> read(BackupStore store, Backup backup)
    {
        Iterable<JsonElement> data;
        try
        {
            data = JsonParser.parseString(Files.readString(backup.file(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("data");
            // getAsJsonArray gives null when "data" is missing; throwing sends that case down the
            // same skip path as bad JSON.
            if (data == null)
                throw new IllegalStateException("No data");
        }
        catch (IOException | RuntimeException exception)
        {
            InventoryBackups.LOGGER.warn("Skipping the unreadable 2.x backup {}: {}", backup.file(), exception.toString());
            return null;
        }

        var items = new Int2ObjectOpenHashMap<ItemStack>();
        for (JsonElement element : data)
        {
            try
            {
                var object = element.getAsJsonObject();
                // Ender Chest indexes are offset by Slots.ENDER_START into the shared slot
                // numbering, so both halves fit in one map.
                int slot = object.get("index").getAsInt() + (backup.ender() ? Slots.ENDER_START : 0);
                var tag = TagParser.parseTag(object.get("nbt").getAsString());
                // A missing count reads as 0 and is raised to 1; count is removed first because
                // decode expects a count-less tag and sets its own.
                int count = tag.getInt("count");
                tag.remove("count");
                var stack = ItemCodec.decode(store.registries(), tag, Math.max(1, count));
                // Items that decode to empty, or whose slot falls outside their file's half, are
                // dropped.
                if (!stack.isEmpty() && Slots.isEnderChest(slot) == backup.ender())
                    items.put(slot, stack);
            }
            catch (Exception exception)
            {
                InventoryBackups.LOGGER.warn("Skipping an unreadable item in {}: {}", backup.file(), exception.toString());
            }
        }
        // An empty map still counts as an import and clears that half of the player's state.
        return items;
    }

    /**
     * Archives the folder, or leaves it with a marker in the store.
     */
    private static void finish(Path legacy, Path marker, Config.LegacyAction action)
    {
        if (action == Config.LegacyAction.ARCHIVE)
        {
            // The archive sits beside the folder with "-2.x" added; Files.move fails when that
            // target already exists, and then the folder is kept.
            var archive = legacy.resolveSibling(legacy.getFileName() + "-2.x");
            try
            {
                Files.move(legacy, archive);
                InventoryBackups.LOGGER.info("Moved the imported 2.x backups to {}", archive);
                // A moved folder is no longer found by run, so no marker is written.
                return;
            }
            catch (IOException exception)
            {
                InventoryBackups.LOGGER.warn("Could not move {} to {}, keeping it", legacy, archive, exception);
            }
        }
        try
        {
            // The store root may not exist yet, so its folders are created first.
            Files.createDirectories(marker.getParent());
            // run checks only whether the marker exists; the absolute path inside is there for a
            // reader.
            Files.writeString(marker, legacy.toAbsolutePath() + "\n", StandardCharsets.UTF_8);
        }
        catch (IOException exception)
        {
            InventoryBackups.LOGGER.error("Could not write {}", marker, exception);
        }
    }
}
