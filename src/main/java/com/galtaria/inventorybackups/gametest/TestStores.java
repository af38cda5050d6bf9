/*
 * Provides setup and teardown helpers for the GameTests: a BackupStore rooted in a new temporary
 * directory, recursive deletion of that directory after closing the store, and shorthand builders
 * for slot maps and captures. A test typically calls create first, builds captures with slots and
 * capture, and finishes with delete.
 */
package com.galtaria.inventorybackups.gametest;

import com.galtaria.inventorybackups.InventoryBackups;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.Capture;
import com.galtaria.inventorybackups.storage.EntryContext;
import com.galtaria.inventorybackups.storage.Trigger;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;

/** Helpers shared by the GameTests. */
final class TestStores {
  private TestStores() {}

  /** A store under a fresh temporary directory. */
  static BackupStore create(GameTestHelper helper) {
    try {
      Path root = Files.createTempDirectory("inventorybackups-test");
      // The supplier returning 4 is passed through unchanged.
      return new BackupStore(root, helper.getLevel().registryAccess(), () -> 4);
    } catch (IOException e) {
      // Turning the I/O failure into a GameTestAssertException fails the test with the cause in
      // its message.
      throw new GameTestAssertException("Could not create a temporary folder: " + e.getMessage());
    }
  }

  /** Closes the store and deletes its files. */
  static void delete(BackupStore store) {
    // The store is closed before its files are removed.
    store.close();
    try (Stream<Path> paths = Files.walk(store.root())) {
      // Reverse path order puts every child ahead of its parent directory, so each directory is
      // already empty when it is deleted.
      for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
        Files.deleteIfExists(path);
      }
    } catch (IOException e) {
      // A failed deletion is only logged, so cleanup never fails a test.
      InventoryBackups.LOGGER.warn("Could not delete test storage {}", store.root(), e);
    }
  }

  /** Builds a slot map from alternating index and stack arguments. */
  static Int2ObjectMap<ItemStack> slots(Object... slotsAndStacks) {
    Int2ObjectMap<ItemStack> map = new Int2ObjectOpenHashMap<>();
    // Arguments come in pairs; an odd count ends in an ArrayIndexOutOfBoundsException on the last
    // index.
    for (int i = 0; i < slotsAndStacks.length; i += 2) {
      // Each stack is copied, so later changes to the caller's stack do not reach the map, and a
      // repeated index keeps only its last stack.
      map.put((int) slotsAndStacks[i], ((ItemStack) slotsAndStacks[i + 1]).copy());
    }
    return map;
  }

  /** A capture of the given changes. */
  static Capture capture(
      UUID player, long time, Trigger trigger, boolean full, Int2ObjectMap<ItemStack> changes) {
    // Every capture uses the player name "tester" and no entry context.
    return new Capture(player, "tester", time, trigger, EntryContext.NONE, full, true, changes);
  }
}
