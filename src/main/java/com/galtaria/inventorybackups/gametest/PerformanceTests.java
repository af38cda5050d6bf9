package com.galtaria.inventorybackups.gametest;

import com.galtaria.inventorybackups.InventoryBackups;
import com.galtaria.inventorybackups.backup.PerfStats;
import com.galtaria.inventorybackups.backup.Slots;
import com.galtaria.inventorybackups.storage.BackupStore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Measures what the backup adds to a busy server: the time spent
 * capturing on the server thread and the size of the written changes.
 */
@GameTestHolder("inventorybackups")
@PrefixGameTestTemplate(false)
public final class PerformanceTests {
	/** Online players. */
	private static final int PLAYERS = 10;

	/** Ticks spent editing the inventories. */
	private static final int TICKS = 400;

	/** Each player edits once per interval. */
	private static final int INTERVAL = 60;

	private PerformanceTests() {}

	/**
	 * A batch of its own keeps other tests' players out of the measurement. 700 ticks cover 80 +
	 * 400 + 80 ticks plus the store waits.
	 */
	@GameTest(template = "empty", batch = "performance", timeoutTicks = 700)
	public static void trackingIsCheap(final GameTestHelper helper) {
		final List<ServerPlayer> players = new ArrayList<>();
		for (int i = 0; i < PLAYERS; i++) {
			final ServerPlayer player = TestPlayers.join(helper);
			fill(player);
			players.add(player);
		}

		final BackupStore store = TestPlayers.store();
		final BackupStore.Stats[] baseline = new BackupStore.Stats[1];
		// A one-element array, so the repeated lambda can advance the tick count.
		final int[] tick = {0};

		helper.startSequence()
				// Idle first, so the baseline excludes the join entries.
				.thenExecute(() -> players.forEach(TestPlayers::syncSlots))
				.thenIdle(80)
				.thenExecute(() -> {
					// awaitIdle drains the queue, so the baseline includes every join write.
					// PerfStats restarts so only the edit phase is timed.
					store.awaitIdle();
					baseline[0] = store.stats();
					PerfStats.reset();
				})
				.thenExecuteFor(TICKS, () -> {
					for (int i = 0; i < players.size(); i++) {
						// The offset 7·i staggers the players. Player 0 edits at ticks 0, 60, …;
						// player 1 at 53, 113, …. Over 400 ticks that makes 67 edits in all, under
						// the cap of 80 below.
						if ((tick[0] + i * 7) % INTERVAL == 0) {
							final ServerPlayer player = players.get(i);
							// Each player's slot moves one step per interval within main slots
							// 0–35. Toggling empties a full slot or puts 1 + i cobblestone in an
							// empty one.
							final int slot = (tick[0] / INTERVAL + i) % Slots.MAIN_SIZE;
							final ItemStack stack = player.getInventory().getItem(slot);
							player.getInventory().setItem(slot, stack.isEmpty() ? new ItemStack(Items.COBBLESTONE, 1 + i) : ItemStack.EMPTY);
						}
					}
					// The backup polls the inventories here, as on the server.
					players.forEach(TestPlayers::syncSlots);
					tick[0]++;
				})
				.thenIdle(80)
				.thenExecute(() -> {
					store.awaitIdle();
					final PerfStats.Snapshot perf = PerfStats.snapshot();
					final BackupStore.Stats now = store.stats();
					final long entries = now.changeEntries() - baseline[0].changeEntries();
					final long bytes = now.changeBytes() - baseline[0].changeBytes();
					// Guards the division. Zero entries already fails the next check.
					final long perChange = entries == 0 ? 0 : bytes / entries;

					InventoryBackups.LOGGER.info(
							"Performance: {} ms per player and tick, {} ms per capture, {} change entries, {} bytes per change",
							String.format("%.5f", perf.millisPerPlayerTick()),
							String.format("%.4f", perf.millisPerCapture()),
							entries, perChange);

					// Assumes the standard 50 ms tick. 0.05 ms per player is a thousandth of it.
					helper.assertTrue(perf.millisPerPlayerTick() < 0.05, "Too slow: " + perf.millisPerPlayerTick() + " ms per player tick");
					helper.assertTrue(entries > 0 && perChange < 600, "Too large: " + perChange + " bytes per change");
					// Players change a slot every three seconds; coalescing keeps
					// the number of entries bounded.
					helper.assertTrue(entries <= 80, "Changes were not coalesced: " + entries);

					players.forEach(player -> TestPlayers.leave(helper, player));
				})
				.thenSucceed();
	}

	/** Fills a player like one in the middle of a long survival session. */
	private static void fill(final ServerPlayer player) {
		player.getInventory().setItem(0, new ItemStack(Items.DIAMOND_PICKAXE));
		player.getInventory().setItem(1, new ItemStack(Items.DIAMOND_SWORD));
		player.getInventory().setItem(2, new ItemStack(Items.TORCH, 64));
		player.getInventory().setItem(3, new ItemStack(Items.BREAD, 32));
		// Slots 9–29 hold 21 full stacks, alternating stone and planks.
		for (int slot = 9; slot < 30; slot++) {
			player.getInventory().setItem(slot, new ItemStack(slot % 2 == 0 ? Items.STONE : Items.OAK_PLANKS, 64));
		}
		player.getInventory().armor.set(0, new ItemStack(Items.IRON_BOOTS));
		player.getInventory().armor.set(3, new ItemStack(Items.IRON_HELMET));
		// Every third ender chest slot gets 1 + slot diamonds: 1, 4, …, 25.
		for (int slot = 0; slot < Slots.ENDER_SIZE; slot += 3) {
			player.getEnderChestInventory().setItem(slot, new ItemStack(Items.DIAMOND, 1 + slot));
		}
	}
}
