package com.galtaria.inventorybackups.backup;

import com.galtaria.inventorybackups.InventoryBackups;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.EntryContext;
import com.galtaria.inventorybackups.storage.SlotKeys;
import com.galtaria.inventorybackups.storage.StateView;
import com.galtaria.inventorybackups.storage.Trigger;

import it.unimi.dsi.fastutil.ints.IntCollection;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Pushes a saved inventory back onto a player and records the restore as its own audited event. */
public final class Restorer {
    private Restorer() {
    }

    /**
     * Captures the target's current state, then restores the chosen parts from {@code state} and
     * records the restore.
     */
    public static void restore(ServerPlayer target, StateView state, boolean inventory,
                               boolean enderChest, String admin) {
        // The target's current state is saved first as an ordinary change, so whatever the restore
        // overwrites can itself be restored later.
        ChangeTracker.capture(target, Trigger.CHANGE, EntryContext.of(target));
        List<ItemStack> left = PlayerSlots.restore(target, state.items(), inventory, enderChest, slotKeys());
        finish(target, state, admin, left);
        // Builds the part list from the two flags: both give "inventory and ender chest", only the
        // ender chest gives "ender chest", neither gives an empty phrase.
        InventoryBackups.LOGGER.info("{} restored the {}{} of {} to the state of {}", admin,
            inventory ? "inventory" : "", enderChest ? (inventory ? " and ender chest" : "ender chest") : "",
            target.getScoreboardName(), state.entry().time());
    }

    /** Replaces only {@code slots} with the saved items, leaving every other slot as it is now. */
    public static void restoreSlots(ServerPlayer target, StateView state, IntCollection slots, String admin) {
        ChangeTracker.capture(target, Trigger.CHANGE, EntryContext.of(target));
        List<ItemStack> left = PlayerSlots.restoreSlots(target, state.items(), slots, slotKeys());
        finish(target, state, admin, left);
        InventoryBackups.LOGGER.info("{} restored {} slots of {} to the state of {}", admin, slots.size(),
            target.getScoreboardName(), state.entry().time());
    }

    /** Gives the stacks to {@code receiver} and saves that player's data. */
    public static void give(ServerPlayer receiver, Iterable<ItemStack> stacks) {
        PlayerSlots.give(receiver, stacks);
        OfflinePlayers.save(receiver);
    }

    /** The live mod-slot key set, or {@code null} while {@link BackupService} has no store. */
    @Nullable
    private static SlotKeys slotKeys() {
        BackupStore store = BackupService.store();
        return store == null ? null : store.slotKeys();
    }

    /** Saves the target, hands leftovers to the admin if online, and records the restore. */
    private static void finish(ServerPlayer target, StateView state, String admin, List<ItemStack> left) {
        // The target's data is saved before leftovers are handed out and before the restore is
        // recorded.
        OfflinePlayers.save(target);
        if (!left.isEmpty()) {
            // Items that did not fit go to the admin when online; otherwise they are only logged.
            ServerPlayer receiver = target.server.getPlayerList().getPlayerByName(admin);
            if (receiver != null) {
                PlayerSlots.give(receiver, left);
            } else {
                InventoryBackups.LOGGER.warn("{} items restored to the offline player {} fit nowhere and were not given: {}",
                    left.size(), target.getScoreboardName(), left);
            }
        }
        record(target, state, admin);
    }

    private static void record(ServerPlayer target, StateView state, String admin) {
        // The detail holds the time of the restored entry, so the record names which backup was
        // applied.
        EntryContext context = EntryContext.of(target)
            .withActor(admin)
            .withDetail(Long.toString(state.entry().time()));
        // Captured after the slots were written, so this RESTORE entry holds the restored
        // contents, attributed to the admin.
        ChangeTracker.capture(target, Trigger.RESTORE, context);
    }
}
