package com.galtaria.inventorybackups.gametest;

import com.galtaria.inventorybackups.backup.BackupService;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.Entry;

import java.util.List;
import java.util.UUID;

import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;

/** Mock players and store access for game tests. */
final class TestPlayers {
    private TestPlayers() {
    }

    /** A mock player spawned in the test level. */
    static ServerPlayer join(GameTestHelper helper) {
        return helper.makeMockServerPlayerInLevel();
    }

    /** The live store of the running server, for asserting on persisted history. */
    static BackupStore store() {
        // A missing store is turned into a test failure rather than a NullPointerException later.
        BackupStore store = BackupService.store();
        if (store == null) {
            throw new GameTestAssertException("No backup storage is running");
        }
        return store;
    }

    static List<Entry> entries(UUID player) {
        BackupStore store = store();
        // 0 to Long.MAX_VALUE covers the player's whole history.
        return store.call(() -> store.entries(player, 0, Long.MAX_VALUE)).join();
    }

    /**
     * Pushes the mock player's slots through the normal menu sync. Call this after changing
     * inventory slots directly.
     */
    static void syncSlots(ServerPlayer player) {
        player.containerMenu.broadcastChanges();
    }

    /** Removes the mock player from the list and forgets its history, if any. */
    static void leave(GameTestHelper helper, ServerPlayer player) {
        // The player leaves the list first; the history is then deleted on the store's thread, and
        // join blocks until that is done.
        helper.getLevel().getServer().getPlayerList().remove(player);
        BackupStore store = store();
        UUID uuid = player.getUUID();
        // call needs a result, so the deletion returns a dummy true.
        store.call(() -> {
            store.deletePlayer(uuid);
            return true;
        }).join();
    }
}
