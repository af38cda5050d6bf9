/*
 * Game tests that fill a throwaway BackupStore with synthetic captures at times relative to the
 * fixed NOW, run Retention.run over it and check which day files and entries survive. Each test
 * creates its own store through TestStores and deletes it in finally, whatever the outcome. Writes
 * go through submit and are followed by awaitIdle before anything is read. Reads and the retention
 * pass itself go through store.call(...).join(), so the test blocks until the store has done them.
 * fillDay builds every synthetic day the same way, so the expected entry counts can be worked out
 * from it.
 */
package com.galtaria.inventorybackups.gametest;

import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.DayFiles;
import com.galtaria.inventorybackups.storage.Entry;
import com.galtaria.inventorybackups.storage.Retention;
import com.galtaria.inventorybackups.storage.StateView;
import com.galtaria.inventorybackups.storage.Trigger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Retention passes over stored day files: thinning, expiry, budgets
 * and the removal of empty folders.
 */
@GameTestHolder("inventorybackups")
@PrefixGameTestTemplate(false)
public final class RetentionTests {
	private static final long MINUTE = 60_000L;
	private static final long DAY = 86_400_000L;

	/** Noon on 2026-06-01; a fixed time keeps the tests off the real clock. */
	private static final long NOW = DayFiles.startOf(LocalDate.of(2026, 6, 1)) + 12 * 3_600_000L;

	/**
	 * The fifth and sixth arguments are the per-player and total size budgets that
	 * budgetsDeleteOldestDays varies; with both at 0 here, the first test expects exactly one
	 * deletion, the expired day.
	 */
	private static final Retention.Policy POLICY = Retention.Policy.ofDays(24, 7, 30, 90, 0, 0, 4);

	private RetentionTests() {}

	@GameTest(template = "empty")
	public static void oldEntriesAreThinned(final GameTestHelper helper) {
		final BackupStore store = TestStores.create(helper);
		try {
			final UUID player = UUID.randomUUID();
			// The three ages are expected to fall into different zones of POLICY: the 100-day-old
			// day is deleted, the 20-day-old day is thinned to daily states and the 3-day-old day
			// to hourly states.
			final long expired = dayStart(NOW - 100 * DAY);
			final long daily = dayStart(NOW - 20 * DAY);
			final long hourly = dayStart(NOW - 3 * DAY);
			fillDay(store, player, expired, true);
			fillDay(store, player, daily, true);
			fillDay(store, player, hourly, true);

			// Recent changes that the pass must leave alone.
			for (int i = 0; i < 10; i++) {
				store.submit(TestStores.capture(player, NOW - 3_600_000L + i * MINUTE, Trigger.CHANGE, false,
						TestStores.slots(2, new ItemStack(Items.COAL, i + 1))));
			}
			store.awaitIdle();

			// The state at 13:45 of the hourly day, before thinning.
			final StateView hourlyBefore = store.call(() ->
					store.stateAt(player, hourly + 13 * 3_600_000L + 45 * MINUTE)).join().orElseThrow();

			final Retention.Result result = store.call(() -> Retention.run(store, POLICY, NOW)).join();
			helper.assertTrue(result.deleted() == 1, "Expired day not deleted: " + result);
			final List<LocalDate> days = store.call(() -> store.days(player)).join();
			// Three days remain: the daily day, the hourly day and NOW's own day, which holds the
			// ten coal changes from 11:00 to 11:09. The list is oldest first, so the 20-day-old
			// day comes first.
			helper.assertTrue(days.size() == 3 && days.get(0).equals(DayFiles.day(daily)), "Unexpected days " + days);

			// Daily zone: the newest entry and the death, nothing in between.
			final List<Entry> dailyEntries = entriesOf(store, player, daily);
			// Of 49 entries (48 changes plus the death at 12:10), only the last change at 23:30
			// and the death should be left.
			helper.assertTrue(dailyEntries.size() == 2, "Daily zone keeps the last state and the death, got " + dailyEntries.size());
			helper.assertTrue(dailyEntries.stream().anyMatch(e -> e.trigger() == Trigger.DEATH), "Death not kept");
			helper.assertTrue(dailyEntries.get(0).keyframe(), "A thinned file must start with a keyframe");

			// Hourly zone: one state per hour plus the death.
			final List<Entry> hourlyEntries = entriesOf(store, player, hourly);
			// 25 = the 24 hours of the day, each with one of its two half-hourly changes kept,
			// plus the death at 12:10.
			helper.assertTrue(hourlyEntries.size() == 25, "Hourly zone keeps one state per hour and the death, got " + hourlyEntries.size());
			final StateView hourlyAfter = store.call(() ->
					store.stateAt(player, hourly + 13 * 3_600_000L + 45 * MINUTE)).join().orElseThrow();
			// Slot 0 at 13:45 must equal what it was before thinning. Slot 1 is set only by the
			// death entry, so it must still hold a stack.
			helper.assertTrue(ItemStack.matches(hourlyAfter.items().get(0), hourlyBefore.items().get(0))
							&& hourlyAfter.items().get(1) != null,
					"Kept state changed by thinning");

			// The ten changes in the last hour before NOW are too recent to thin.
			helper.assertTrue(entriesOf(store, player, NOW).size() == 10, "Recent changes were thinned");

			// A second pass has nothing left to do.
			final Retention.Result again = store.call(() -> Retention.run(store, POLICY, NOW)).join();
			// Running the pass again must rewrite nothing and delete nothing, because the first
			// pass already left the files in their final form.
			helper.assertTrue(again.rewritten() == 0 && again.deleted() == 0, "Second pass did work again: " + again);
			helper.succeed();
		} finally {
			TestStores.delete(store);
		}
	}

	@GameTest(template = "empty")
	public static void newestStateSurvivesInactivity(final GameTestHelper helper) {
		final BackupStore store = TestStores.create(helper);
		try {
			final UUID player = UUID.randomUUID();
			final long ancient = dayStart(NOW - 400 * DAY);
			// The player last played during this day, and no longer plays.
			fillDay(store, player, ancient, false);
			store.awaitIdle();

			store.call(() -> Retention.run(store, POLICY, NOW)).join();

			// The last state is kept, however old.
			final List<Entry> left = entriesOf(store, player, ancient);
			// The 48 changes of a day 400 days old shrink to one entry rather than vanishing,
			// since it holds the player's newest state.
			helper.assertTrue(left.size() == 1, "Expected the last state only, got " + left.size());
			final StateView latest = store.call(() -> store.latest(player)).join().orElseThrow();
			// 48 is the stack count of the last change, k = 47, at 23:30.
			helper.assertTrue(latest.items().get(0).getCount() == 48, "Last state not kept");
			helper.succeed();
		} finally {
			TestStores.delete(store);
		}
	}

	@GameTest(template = "empty")
	public static void budgetsDeleteOldestDays(final GameTestHelper helper) {
		final BackupStore store = TestStores.create(helper);
		try {
			final UUID player = UUID.randomUUID();
			// Fills the five days before NOW, oldest first; NOW's own day gets no file.
			for (int day = 5; day >= 1; day--) {
				fillDay(store, player, dayStart(NOW - day * DAY), false);
			}
			store.awaitIdle();

			final long newestSize = store.call(() ->
					size(store.playerDir(player), DayFiles.day(NOW - DAY))).join();

			// A per-player budget that only the newest day fits under.
			final Retention.Policy tight = Retention.Policy.ofDays(720, 7, 30, 90, newestSize + 10, 0, 4);
			store.call(() -> Retention.run(store, tight, NOW)).join();
			List<LocalDate> days = store.call(() -> store.days(player)).join();
			helper.assertTrue(days.size() == 1 && days.get(0).equals(DayFiles.day(NOW - DAY)), "Budget kept " + days);

			// Even a tiny total budget keeps the newest day.
			final Retention.Policy total = Retention.Policy.ofDays(720, 7, 30, 90, 0, 1, 4);
			store.call(() -> Retention.run(store, total, NOW)).join();
			days = store.call(() -> store.days(player)).join();
			helper.assertTrue(days.size() == 1, "Total budget deleted the newest day");
			helper.succeed();
		} finally {
			TestStores.delete(store);
		}
	}

	@GameTest(template = "empty")
	public static void emptyFoldersAreRemoved(final GameTestHelper helper) {
		final BackupStore store = TestStores.create(helper);
		try {
			// A player folder with nothing in it; after the pass, the players folder above it is
			// empty too and should be removed as well.
			final Path empty = store.playerDir(UUID.randomUUID());
			Files.createDirectories(empty);

			store.call(() -> Retention.run(store, POLICY, NOW)).join();

			helper.assertFalse(Files.exists(empty), "Empty player folder left behind");
			helper.assertFalse(Files.exists(store.playersDir()), "Empty players folder left behind");
			helper.succeed();
		} catch (final IOException e) {
			helper.fail("IO error: " + e.getMessage());
		} finally {
			TestStores.delete(store);
		}
	}

	/** 48 changes 30 minutes apart, optionally with a death entry. */
	private static void fillDay(final BackupStore store, final UUID player, final long start, final boolean death) {
		// For k = 0..47 the changes fall at 00:00, 00:30, ... 23:30 with stone counts 1..48. When
		// death is set, k = 24 adds a death at 12:10 with a diamond in slot 1.
		for (int k = 0; k < 48; k++) {
			final long time = start + k * 30 * MINUTE;
			store.submit(TestStores.capture(player, time, Trigger.CHANGE, false,
					TestStores.slots(0, new ItemStack(Items.STONE, k + 1))));
			if (death && k == 24) {
				store.submit(TestStores.capture(player, time + 10 * MINUTE, Trigger.DEATH, false,
						TestStores.slots(1, new ItemStack(Items.DIAMOND))));
			}
		}
	}

	private static List<Entry> entriesOf(final BackupStore store, final UUID player, final long anyTimeOfDay) {
		final long start = dayStart(anyTimeOfDay);
		// The range ends 1 ms before the next day starts, so it covers exactly one day.
		return store.call(() -> store.entries(player, start, start + DAY - 1)).join();
	}

	/** Start of the day that contains the given time. */
	private static long dayStart(final long time) {
		return DayFiles.startOf(DayFiles.day(time));
	}

	private static long size(final Path dir, final LocalDate day) {
		try {
			return Files.size(DayFiles.file(dir, day));
		} catch (final IOException e) {
			// A missing or unreadable file counts as 0 bytes.
			return 0;
		}
	}
}
