package com.galtaria.inventorybackups.gametest;

import com.galtaria.inventorybackups.InventoryBackups;
import com.galtaria.inventorybackups.backup.OfflinePlayers;
import com.galtaria.inventorybackups.backup.Restorer;
import com.galtaria.inventorybackups.menu.LivePlayerMenu;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.Entry;
import com.galtaria.inventorybackups.storage.StateView;
import com.galtaria.inventorybackups.storage.Trigger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Restores and edits on players that are not logged in: the changes
 * are written to the player save file, which is loaded while the
 * player is offline.
 */
@GameTestHolder("inventorybackups")
@PrefixGameTestTemplate(false)
public final class OfflineTests {
	/** Ticks each offline test may take. */
	private static final int TIMEOUT = 400;

	private OfflineTests() {}

	/**
	 * At 20 ticks a second, 400 ticks give each offline test 20 seconds.
	 */
	@GameTest(template = "empty", timeoutTicks = TIMEOUT)
	public static void offlinePlayersCanBeRestored(final GameTestHelper helper) {
		final MinecraftServer server = helper.getLevel().getServer();
		final ServerPlayer player = TestPlayers.join(helper);
		final UUID uuid = player.getUUID();
		final String name = player.getScoreboardName();

		// The state to restore: diamond sword in slot 0.
		player.getInventory().setItem(0, new ItemStack(Items.DIAMOND_SWORD));
		// A one-element array, so the lambdas can store the state in one step and read it in a
		// later one.
		final StateView[] saved = new StateView[1];

		helper.startSequence()
				// Let the backup see the slot change.
				.thenExecute(() -> TestPlayers.syncSlots(player))
				.thenWaitUntil(() -> {
					// latest throws GameTestAssertException while nothing is stored, so the wait
					// retries instead of failing.
					saved[0] = latest(uuid);
					helper.assertTrue(saved[0].items().containsKey(0), "Sword not recorded");
				})
				.thenExecute(() -> {
					// Dirt replaces the sword. The sword can then only come back through the
					// restore.
					player.getInventory().setItem(0, new ItemStack(Items.DIRT, 5));

					// Log off; the player now only exists in the save file.
					server.getPlayerList().remove(player);

					// An empty result fails the test here, before any restore is tried.
					final ServerPlayer offline = OfflinePlayers.acquire(server, uuid, name)
							.orElseThrow(() -> new GameTestAssertException("Offline player not loaded"));
					helper.assertTrue(offline.getInventory().getItem(0).is(Items.DIRT), "Save file not loaded");

					// The actor "Admin" is checked against the recorded entry below.
					Restorer.restore(offline, saved[0], true, false, "Admin");
					// This release must drop the copy. Otherwise the next acquire returns the same
					// object and never reads the file.
					OfflinePlayers.release(offline);

					// A fresh acquire loads the save file again and shows the restore.
					final ServerPlayer reloaded = OfflinePlayers.acquire(server, uuid, name).orElseThrow();
					// A reference comparison: a new object proves the state was read from disk.
					helper.assertTrue(reloaded != offline, "Released copy kept");
					helper.assertTrue(reloaded.getInventory().getItem(0).is(Items.DIAMOND_SWORD), "Restore not in the save file");
					OfflinePlayers.release(reloaded);
				})
				// Wait until the restore is recorded.
				.thenWaitUntil(() -> {
					final List<Entry> entries = TestPlayers.entries(uuid);
					// The restore must be the newest entry, after the join and change entries.
					final Entry last = entries.get(entries.size() - 1);
					helper.assertTrue(last.trigger() == Trigger.RESTORE && "Admin".equals(last.context().actor()),
							"Restore not recorded");
				})
				.thenExecute(() -> forget(helper, uuid))
				.thenSucceed();
	}

	@GameTest(template = "empty", timeoutTicks = TIMEOUT)
	public static void offlinePlayersCanBeEdited(final GameTestHelper helper) {
		final MinecraftServer server = helper.getLevel().getServer();
		// The admin stays online to hold the editor. The second player is the one that goes
		// offline.
		final ServerPlayer admin = TestPlayers.join(helper);
		final ServerPlayer player = TestPlayers.join(helper);
		final UUID uuid = player.getUUID();
		final String name = player.getScoreboardName();

		// Editor slots 3 and 4 are checked against ender chest slots 3 and 4 below, so the
		// emeralds sit in slot 3.
		player.getEnderChestInventory().setItem(3, new ItemStack(Items.EMERALD, 7));

		helper.startSequence()
				// Wait for the join entry first.
				.thenWaitUntil(() -> helper.assertTrue(!TestPlayers.entries(uuid).isEmpty(), "No join entry"))
				.thenExecute(() -> {
					// Log off, then load the save file for the editor.
					server.getPlayerList().remove(player);
					final ServerPlayer offline = OfflinePlayers.acquire(server, uuid, name).orElseThrow();

					LivePlayerMenu.open(admin, offline, true, Component.literal("test"));
					helper.assertTrue(admin.containerMenu instanceof LivePlayerMenu, "Editor not opened");

					// Take one item and add another to the ender chest.
					admin.containerMenu.getSlot(3).set(ItemStack.EMPTY);
					admin.containerMenu.getSlot(4).set(new ItemStack(Items.GOLD_INGOT, 2));

					// While the editor is open, a second user gets the same copy.
					final ServerPlayer shared = OfflinePlayers.acquire(server, uuid, name).orElseThrow();
					helper.assertTrue(shared == offline, "Second user got another copy");
					OfflinePlayers.release(shared);

					admin.closeContainer();

					// Saved and released — a fresh acquire loads a new copy.
					final ServerPlayer reloaded = OfflinePlayers.acquire(server, uuid, name).orElseThrow();
					// Only a new object shows that closing the editor released the last hold.
					helper.assertTrue(reloaded != offline, "Copy kept after the editor closed");
					helper.assertTrue(reloaded.getEnderChestInventory().getItem(3).isEmpty(), "Taken item still in the save file");
					helper.assertTrue(reloaded.getEnderChestInventory().getItem(4).is(Items.GOLD_INGOT), "Added item not saved");
					OfflinePlayers.release(reloaded);
				})
				.thenWaitUntil(() -> {
					final List<Entry> entries = TestPlayers.entries(uuid);
					helper.assertTrue(entries.get(entries.size() - 1).trigger() == Trigger.EDIT, "Edit not recorded");
				})
				.thenExecute(() -> {
					forget(helper, uuid);
					TestPlayers.leave(helper, admin);
				})
				.thenSucceed();
	}

	@GameTest(template = "empty")
	public static void unknownPlayersAreRefused(final GameTestHelper helper) {
		// A random UUID has no save file, so acquire must return empty rather than create a blank
		// player.
		final UUID stranger = UUID.randomUUID();
		final MinecraftServer server = helper.getLevel().getServer();
		helper.assertFalse(OfflinePlayers.hasSaveFile(server, stranger), "Stranger has a save file");
		helper.assertTrue(OfflinePlayers.acquire(server, stranger, "stranger").isEmpty(), "Stranger loaded");
		helper.succeed();
	}

	private static StateView latest(final UUID player) {
		final BackupStore store = TestPlayers.store();
		// call runs the lookup on the store's side, and join blocks until it has a result.
		return store.call(() -> store.latest(player)).join().orElseThrow(() -> new GameTestAssertException("No state stored"));
	}

	/** Removes the backup folder and the save files of a test player. */
	private static void forget(final GameTestHelper helper, final UUID uuid) {
		final BackupStore store = TestPlayers.store();
		// The lambda returns a dummy value because call takes one that produces a result.
		store.call(() -> { store.deletePlayer(uuid); return true; }).join();

		final Path dir = helper.getLevel().getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR);
		try {
			// A missing file is not an error here. The .dat_old copy is removed too, so no stale
			// state survives for this UUID.
			Files.deleteIfExists(dir.resolve(uuid + ".dat"));
			Files.deleteIfExists(dir.resolve(uuid + ".dat_old"));
		} catch (final IOException e) {
			// A failed delete is only logged, so cleanup cannot fail a test that passed.
			InventoryBackups.LOGGER.warn("Could not delete the save file of test player {}", uuid, e);
		}
	}
}
