/*
 * Game tests for BackupStore on its own, each on a store from TestStores that is deleted in a
 * finally block. Each test submits captures, waits with awaitIdle, then reads results through
 * store.call or direct accessors. Between them they check that delta entries rebuild full states,
 * that players are found by name, that unchanged captures are skipped, and that identical items
 * are pooled once. They also check keyframes and day files, recovery after a partial trailing
 * frame, and that two captures in the same millisecond get distinct entry times.
 */
package com.galtaria.inventorybackups.gametest;

import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.DayFiles;
import com.galtaria.inventorybackups.storage.DayLog;
import com.galtaria.inventorybackups.storage.StateView;
import com.galtaria.inventorybackups.storage.Trigger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The storage core in isolation: delta rebuilds, lookup by name, deduplication, keyframes and
 * day files, unique entry times and recovery from torn writes.
 */
@GameTestHolder("inventorybackups")
@PrefixGameTestTemplate(false)
public final class StorageTests {
    /**
     * Base time in milliseconds; T0 + 86,400,000 lies one day later and forces a second day file
     * in keyframesAndDayFiles.
     */
    private static final long T0 = 1_760_000_000_000L;

    private StorageTests() {
    }

    @GameTest(template = "empty")
    public static void deltasRebuildEveryState(GameTestHelper helper) {
        BackupStore store = TestStores.create(helper);
        try {
            UUID player = UUID.randomUUID();
            ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
            sword.set(DataComponents.CUSTOM_NAME, Component.literal("Backup Blade"));
            sword.setDamageValue(42);

            // Slots -106 and 2026 lie outside 0..35 and must survive like any other slot; 2026 is
            // later checked as the ender chest slot holding 12 diamonds.
            store.submit(TestStores.capture(player, T0, Trigger.JOIN, true, TestStores.slots(
                    5, sword,
                    35, new ItemStack(Items.COBBLESTONE, 37),
                    -106, new ItemStack(Items.SHIELD),
                    2026, new ItemStack(Items.DIAMOND, 12))));
            // A non-full capture lists only changed slots: 35 goes from 37 to 40 cobblestone and
            // slot 0 gains 3 apples.
            store.submit(TestStores.capture(player, T0 + 1_000, Trigger.CHANGE, false,
                    TestStores.slots(35, new ItemStack(Items.COBBLESTONE, 40),
                            0, new ItemStack(Items.APPLE, 3))));
            // An EMPTY stack in a delta removes the slot from the rebuilt state.
            store.submit(TestStores.capture(player, T0 + 2_000, Trigger.CHANGE, false,
                    TestStores.slots(5, ItemStack.EMPTY)));
            store.awaitIdle();

            // T0 + 500 falls between entries, so the state returned is that of the join at T0.
            StateView first = store.call(() -> store.stateAt(player, T0 + 500)).join().orElseThrow();
            helper.assertTrue(ItemStack.matches(first.items().get(5), sword), "Sword not stored with its data");
            helper.assertTrue(first.items().get(2026).getCount() == 12, "Ender chest slot lost");
            helper.assertTrue(first.previous() == null, "Oldest entry has a previous entry");

            StateView second = store.call(() -> store.stateAt(player, T0 + 1_000)).join().orElseThrow();
            helper.assertTrue(second.items().get(35).getCount() == 40, "Count change lost");
            helper.assertTrue(second.items().get(0).is(Items.APPLE), "Added item lost");
            helper.assertTrue(ItemStack.matches(second.items().get(5), sword), "Unchanged slot lost in a delta");
            // changed() counts the slots this delta touched, 35 and 0, which makes 2, and a delta
            // must not be marked as a keyframe.
            helper.assertTrue(second.entry().changed() == 2 && !second.entry().keyframe(), "Delta entry is not minimal");
            // previousItems is the state before this entry, where slot 35 still held 37.
            helper.assertTrue(second.previousItems().get(35).getCount() == 37, "Previous state wrong");

            StateView third = store.call(() -> store.latest(player)).join().orElseThrow();
            helper.assertTrue(!third.items().containsKey(5), "Removed item still present");
            // With slot 5 removed, the four remaining slots are 0, 35, -106 and 2026.
            helper.assertTrue(third.items().size() == 4, "Unexpected slots: " + third.items().keySet());
            helper.succeed();
        } finally {
            TestStores.delete(store);
        }
    }

    @GameTest(template = "empty")
    public static void playersAreFoundByTheirName(GameTestHelper helper) {
        BackupStore store = TestStores.create(helper);
        try {
            UUID player = UUID.randomUUID();
            store.submit(TestStores.capture(player, T0, Trigger.JOIN, true,
                    TestStores.slots(0, new ItemStack(Items.BREAD, 5))));
            store.awaitIdle();

            // The upper-case query must still match the stored name, since lookup ignores case.
            helper.assertTrue(store.playerByName("TESTER")
                    .map(info -> info.uuid().equals(player)).orElse(false),
                    "an offline player with backups is found by name, in any case");
            helper.assertTrue(store.playerByName("nobody").isEmpty(), "unknown names are not found");

            // An admin's later restore moves the newest entry but not the time the player was last seen.
            store.submit(TestStores.capture(player, T0 + 60_000, Trigger.RESTORE, true,
                    TestStores.slots(0, new ItemStack(Items.BREAD, 5))));
            store.awaitIdle();
            // lastSeen must stay at the join time T0 while lastEntry moves to the RESTORE at T0 +
            // 60,000.
            helper.assertTrue(store.playerInfo(player).lastSeen() == T0
                    && store.playerInfo(player).lastEntry() == T0 + 60_000, "a restore moved lastSeen");
            helper.succeed();
        } finally {
            TestStores.delete(store);
        }
    }

    @GameTest(template = "empty")
    public static void unchangedStatesAreNotDuplicated(GameTestHelper helper) {
        BackupStore store = TestStores.create(helper);
        try {
            UUID player = UUID.randomUUID();
            store.submit(TestStores.capture(player, T0, Trigger.JOIN, true,
                    TestStores.slots(0, new ItemStack(Items.BREAD, 5))));
            // This CHANGE repeats the bread already in slot 0, and the full CHANGE after it
            // repeats the whole inventory, so neither adds an entry.
            store.submit(TestStores.capture(player, T0 + 10, Trigger.CHANGE, false,
                    TestStores.slots(0, new ItemStack(Items.BREAD, 5))));
            store.submit(TestStores.capture(player, T0 + 20, Trigger.CHANGE, true,
                    TestStores.slots(0, new ItemStack(Items.BREAD, 5))));
            // A QUIT is recorded even when nothing changed.
            store.submit(TestStores.capture(player, T0 + 30, Trigger.QUIT, false, TestStores.slots()));
            store.awaitIdle();

            var entries = store.call(() -> store.entries(player, 0, Long.MAX_VALUE)).join();
            // Four captures submitted, two entries kept: the join and the quit.
            helper.assertTrue(entries.size() == 2, "Expected join and quit only, got " + entries.size());
            helper.assertTrue(entries.get(1).trigger() == Trigger.QUIT && entries.get(1).changed() == 0,
                    "Quit marker wrong");
            // The two identical CHANGE captures are counted as skipped rather than silently
            // dropped.
            helper.assertTrue(store.stats().skipped() == 2, "Duplicates not counted as skipped");
            helper.succeed();
        } finally {
            TestStores.delete(store);
        }
    }

    @GameTest(template = "empty")
    public static void identicalStacksAreStoredOnce(GameTestHelper helper) {
        BackupStore store = TestStores.create(helper);
        try {
            UUID player = UUID.randomUUID();
            // 72 values alternate slot number and stack for slots 0 to 35, the layout
            // TestStores.slots takes.
            Object[] many = new Object[72];
            for (int i = 0; i < 36; i++) {
                many[i * 2] = i;
                many[i * 2 + 1] = new ItemStack(Items.TORCH, 1 + i); // identical type, differing counts
            }
            store.submit(TestStores.capture(player, T0, Trigger.JOIN, true, TestStores.slots(many)));
            store.awaitIdle();

            // The single day file for T0's day holds the join entry and its item pool.
            DayLog log = store.call(() -> store.day(player, DayFiles.day(T0))).join().orElseThrow();
            // 36 torch stacks that differ only in count must share one pooled entry.
            helper.assertTrue(log.poolSize() == 1, "Torch stacks stored " + log.poolSize() + " times");
            helper.succeed();
        } finally {
            TestStores.delete(store);
        }
    }

    @GameTest(template = "empty")
    public static void keyframesAndDayFiles(GameTestHelper helper) {
        BackupStore store = TestStores.create(helper);
        try {
            UUID player = UUID.randomUUID();
            store.submit(TestStores.capture(player, T0, Trigger.JOIN, true,
                    TestStores.slots(0, new ItemStack(Items.STONE, 1))));
            // Six deltas at T0 + 1 to T0 + 6 raise the stone count to 7, all on the same day as
            // the join.
            for (int i = 1; i <= 6; i++) {
                store.submit(TestStores.capture(player, T0 + i, Trigger.CHANGE, false,
                        TestStores.slots(0, new ItemStack(Items.STONE, 1 + i))));
            }
            // Adding one day in milliseconds moves this capture into the next day file.
            long nextDay = T0 + 86_400_000L;
            store.submit(TestStores.capture(player, nextDay, Trigger.CHANGE, false,
                    TestStores.slots(1, new ItemStack(Items.DIRT))));
            store.awaitIdle();

            var entries = store.call(() -> store.entries(player, 0, Long.MAX_VALUE)).join();
            helper.assertTrue(entries.size() == 8, "Expected 8 entries, got " + entries.size());
            // The entry at index 5, the CHANGE at T0 + 5, must be a keyframe even though it was
            // submitted as a delta.
            helper.assertTrue(entries.get(5).keyframe(), "Keyframe interval not applied");
            // Index 7 is the next-day entry, which opens the second file.
            helper.assertTrue(entries.get(7).keyframe(), "A new day file must start with a keyframe");

            var days = store.call(() -> store.days(player)).join();
            helper.assertTrue(days.size() == 2, "Expected one file per day");

            // The second day's entry builds on the first day's state through the previous file.
            StateView latest = store.call(() -> store.latest(player)).join().orElseThrow();
            // Slot 0 keeps the 7 stone from the last first-day entry, and slot 1 gains the dirt.
            helper.assertTrue(latest.items().get(0).getCount() == 7 && latest.items().get(1).is(Items.DIRT),
                    "State lost across days");
            // previous() must resolve to the last entry of the earlier day file, with slot 0 at 7.
            helper.assertTrue(latest.previous() != null
                            && latest.previousItems().get(0).getCount() == 7,
                    "Previous day not used for diff");
            helper.succeed();
        } finally {
            TestStores.delete(store);
        }
    }

    @GameTest(template = "empty")
    public static void tornFramesAreRecovered(GameTestHelper helper) {
        BackupStore store = TestStores.create(helper);
        // Declared outside the try so the finally block can close it if it was opened.
        BackupStore reopened = null;
        try {
            UUID player = UUID.randomUUID();
            store.submit(TestStores.capture(player, T0, Trigger.JOIN, true,
                    TestStores.slots(0, new ItemStack(Items.EMERALD, 3))));
            store.submit(TestStores.capture(player, T0 + 5, Trigger.CHANGE, false,
                    TestStores.slots(1, new ItemStack(Items.GOLD_INGOT, 2))));
            store.awaitIdle();

            // Simulate a crash mid-write: half a frame dangling at the end of the file.
            Path file = DayFiles.file(store.playerDir(player), DayFiles.day(T0));
            // Seven bytes are appended after the last complete frame, and they do not form a whole
            // frame.
            byte[] torn = new byte[]{0, 0, 1, 0, 42, 42, 42};
            Files.write(file, torn, StandardOpenOption.APPEND);

            // A fresh instance over the same directory drops the torn tail and appends cleanly.
            reopened = new BackupStore(store.root(), helper.getLevel().registryAccess(), () -> 4);
            // An effectively final copy so the lambdas below can capture it, because reopened is
            // reassigned and cannot be used in them.
            BackupStore second = reopened;
            second.submit(TestStores.capture(player, T0 + 10, Trigger.CHANGE, false,
                    TestStores.slots(2, new ItemStack(Items.IRON_INGOT, 4))));
            second.awaitIdle();

            StateView latest = second.call(() -> second.latest(player)).join().orElseThrow();
            // Slots 0, 1 and 2 come from the three intact captures, one item each.
            helper.assertTrue(latest.items().size() == 3, "Entries lost after a torn write: " + latest.items().keySet());
            // Three entries means the appended bytes were not read as an entry and the new capture
            // followed the two intact ones.
            helper.assertTrue(second.call(() -> second.entries(player, 0, Long.MAX_VALUE)).join().size() == 3,
                    "Torn frame not cut off");
            helper.succeed();
        } catch (IOException e) {
            // An IOException from appending the bytes becomes a test failure instead of escaping
            // the test.
            helper.fail("IO error: " + e.getMessage());
        } finally {
            // Closes the second store only if its construction succeeded, then removes the
            // directory through the first store.
            if (reopened != null) {
                reopened.close();
            }
            TestStores.delete(store);
        }
    }

    @GameTest(template = "empty")
    public static void entryTimesAreUnique(GameTestHelper helper) {
        BackupStore store = TestStores.create(helper);
        try {
            UUID player = UUID.randomUUID();
            // Two captures inside the same millisecond.
            store.submit(TestStores.capture(player, T0, Trigger.JOIN, true, TestStores.slots(0, new ItemStack(Items.STICK))));
            // Both captures use T0, so the second must be stored at T0 + 1 to keep entry times
            // unique.
            store.submit(TestStores.capture(player, T0, Trigger.DEATH, false, TestStores.slots(0, ItemStack.EMPTY)));
            store.awaitIdle();
            var entries = store.call(() -> store.entries(player, 0, Long.MAX_VALUE)).join();
            helper.assertTrue(entries.size() == 2 && entries.get(1).time() == T0 + 1, "Entry times collide");
            helper.succeed();
        } finally {
            TestStores.delete(store);
        }
    }
}
