/*
 * Game tests for importing the older InventoryLog folder into a BackupStore and for keeping the
 * older config keys. The import test writes one player's legacy JSON files under inventory and
 * enderchest subfolders of the store root, runs LegacyImporter.run through store.call, and then
 * checks the result counts, the entry triggers, the states that follow each entry, the archive
 * folder, and that a second run does nothing. The config test only checks that each old key path
 * still exists in Config.SPEC.
 */
package com.galtaria.inventorybackups.gametest;

import com.galtaria.inventorybackups.Config;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.Entry;
import com.galtaria.inventorybackups.storage.LegacyImporter;
import com.galtaria.inventorybackups.storage.StateView;
import com.galtaria.inventorybackups.storage.Trigger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Coverage for the 2.x migration and the config keys that it matches. */
@GameTestHolder("inventorybackups")
@PrefixGameTestTemplate(false)
public final class MigrationTests {

    private MigrationTests() {}

    @GameTest(template = "empty")
    public static void legacyBackupsAreImportedOnce(GameTestHelper helper) {
        BackupStore store = TestStores.create(helper);
        try {
            UUID player = UUID.randomUUID();
            // The legacy folder lives inside the store root, so TestStores.delete also removes it.
            Path legacy = store.root().resolve("InventoryLog");

            // Each file's data array pairs a slot index with the item as SNBT text; the file name
            // carries the capture time and, optionally, a trigger suffix.
            write(legacy.resolve("inventory").resolve(player.toString())
                            .resolve("2025-01-15-18-30-45-join.json"),
                    """
                            {"data":[{"index":0,"nbt":"{count:5,id:\\"minecraft:bread\\"}"},{"index":103,"nbt":"{count:1,id:\\"minecraft:iron_helmet\\"}"}]}""");
            // Ender chest slot 26 is later read back as 2026, so imported ender chest slots are
            // stored 2000 above their chest index.
            write(legacy.resolve("enderchest").resolve(player.toString())
                            .resolve("2025-01-15-18-31-00.json"),
                    """
                            {"data":[{"index":26,"nbt":"{count:12,id:\\"minecraft:diamond\\"}"}]}""");
            // Slot 7 holds an unparsable item, but the file still counts among the three imported,
            // so one bad item does not cause its whole file to be skipped.
            write(legacy.resolve("inventory").resolve(player.toString())
                            .resolve("2025-01-15-18-40-00-death.json"),
                    """
                            {"data":[{"index":0,"nbt":"{count:2,id:\\"minecraft:bread\\"}"},{"index":7,"nbt":"broken{"}]}""");
            // Unreadable file: skipped, counted, and never blocks the rest.
            write(legacy.resolve("inventory").resolve(player.toString())
                    .resolve("2025-01-15-19-00-00.json"), "not json");

            // ARCHIVE is the action whose effect is checked at the end: the legacy folder is
            // renamed rather than deleted.
            LegacyImporter.Result result = store.call(() ->
                    LegacyImporter.run(store, legacy, Config.LegacyAction.ARCHIVE)).join();

            // Four files were written: three import and the one holding "not json" is counted as
            // skipped.
            helper.assertTrue(result != null && result.files() == 3 && result.skippedFiles() == 1,
                    "Unexpected import result " + result);

            // Reads every entry from time 0 to Long.MAX_VALUE; the index checks below assume they
            // come back in time order.
            List<Entry> entries = store.call(() -> store.entries(player, 0, Long.MAX_VALUE)).join();
            helper.assertTrue(entries.size() == 3, "Expected 3 entries, got " + entries.size());

            // Trigger mapping: the first file becomes an import, death keeps its name.
            helper.assertTrue(entries.get(0).trigger() == Trigger.IMPORT
                    && entries.get(2).trigger() == Trigger.DEATH, "Triggers not mapped");

            // The ender-chest file carried the inventory forward instead of replacing it.
            StateView afterEnder = store.call(() -> store.stateAt(player, entries.get(1).time())).join()
                    .orElseThrow();
            // The bread count of 5 from the first file survives, so an ender chest file only adds
            // to the inventory.
            helper.assertTrue(afterEnder.items().get(0).getCount() == 5, "Inventory lost when the ender chest was imported");
            helper.assertTrue(afterEnder.items().get(2026).is(Items.DIAMOND), "Ender chest not merged");

            // And the death file carried the ender chest forward.
            StateView death = store.call(() -> store.latest(player)).join().orElseThrow();
            // The death file lists only slots 0 and 7, so the helmet at 103 from the first file is
            // gone: an inventory file replaces the earlier inventory.
            helper.assertTrue(death.items().get(0).getCount() == 2 && !death.items().containsKey(103), "Death state wrong");
            // Slot 2026 still holds the diamonds, so an inventory file leaves the earlier ender
            // chest in place.
            helper.assertTrue(death.items().get(2026) != null, "Ender chest not carried forward");

            // Archived, not deleted, and only once.
            helper.assertFalse(Files.exists(legacy), "2.x folder not archived");
            helper.assertTrue(Files.isDirectory(store.root().resolve("InventoryLog-2.x")), "Archive missing");
            // A second run, even with KEEP, must return null instead of importing the same files
            // again.
            helper.assertTrue(store.call(() -> LegacyImporter.run(store, legacy, Config.LegacyAction.KEEP)).join() == null,
                    "Import ran twice");
            helper.succeed();
        } catch (IOException e) {
            helper.fail("IO error: " + e.getMessage());
        } finally {
            TestStores.delete(store);
        }
    }

    /** The 2.x config keys must stay valid, so existing config files keep loading. */
    @GameTest(template = "empty")
    public static void legacyConfigKeysStayValid(GameTestHelper helper) {
        // Each key is a section name and an option name joined by a dot.
        for (String key : List.of(
                "general.tickSaveEnabled", "general.preservationPeriod", "general.deadSaveEnabled",
                "general.joinSaveEnabled", "general.quitSaveEnabled", "general.retentionDays",
                "enderchest.enderChestEnabled", "enderchest.enderChestTickSaveEnabled",
                "enderchest.enderChestDeadSaveEnabled", "enderchest.enderChestJoinSaveEnabled",
                "enderchest.enderChestQuitSaveEnabled", "enderchest.enderChestOpenSaveEnabled")) {
            // The spec's contains looks up the dotted path through its sections.
            helper.assertTrue(Config.SPEC.getSpec().contains(key), "2.x config key missing: " + key);
        }
        helper.succeed();
    }

    private static void write(Path file, String content) throws IOException {
        // Creates the per-player folders before writing, since each legacy path is several levels
        // deep.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }
}
