package com.galtaria.inventorybackups.backup;

import com.galtaria.inventorybackups.InventoryBackups;
import com.galtaria.inventorybackups.compat.ModSlots;
import com.galtaria.inventorybackups.storage.SlotKeys;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Reads and restores a player's inventory, ender chest and mod slots, addressed by {@link Slots}
 * number.
 */
public final class PlayerSlots {

    private PlayerSlots() {}

    /** Reads every non-empty slot. Null keys skip the mod slots. */
    public static Int2ObjectMap<ItemStack> live(ServerPlayer player, boolean enderChest, @Nullable SlotKeys keys) {
        Int2ObjectMap<ItemStack> slots = new Int2ObjectOpenHashMap<>();
        Inventory inventory = player.getInventory();
        // The 41 vanilla inventory indices, mapped to Slots numbers.
        for (int i = 0; i < 41; i++) {
            putIfPresent(slots, Slots.fromVanillaIndex(i), inventory.getItem(i));
        }
        if (enderChest) {
            PlayerEnderChestContainer enderChestInventory = player.getEnderChestInventory();
            // Ender chest slots are numbered 2000 + i, capped at 27 even if the container is
            // larger.
            for (int i = 0; i < Math.min(enderChestInventory.getContainerSize(), Slots.ENDER_SIZE); i++) {
                putIfPresent(slots, Slots.ENDER_START + i, enderChestInventory.getItem(i));
            }
        }
        if (keys != null) {
            // Mod slots are added last and replace any entry with the same number.
            slots.putAll(modSlots(player, keys));
        }
        return slots;
    }

    /** Reads the non-empty mod slots, empty when no slot mod is installed. */
    public static Int2ObjectMap<ItemStack> modSlots(ServerPlayer player, SlotKeys keys) {
        Int2ObjectMap<ItemStack> slots = new Int2ObjectOpenHashMap<>();
        if (!ModSlots.any()) return slots;
        for (Map.Entry<String, ItemStack> slot : ModSlots.read(player).entrySet()) {
            if (slot.getValue().isEmpty()) continue;
            // Keys that SlotKeys gives no number for (negative) are skipped.
            int number = keys.number(slot.getKey());
            if (number >= 0) slots.put(number, slot.getValue());
        }
        return slots;
    }

    /**
     * Puts {@code items} directly into the player's slots. Items whose mod slot cannot be found or
     * does not take them are given to the player like other items.
     *
     * @return the items an offline player had no room for
     */
    public static List<ItemStack> restore(ServerPlayer player, Int2ObjectMap<ItemStack> items,
                                          boolean inventory, boolean enderChest, @Nullable SlotKeys keys) {
        List<ItemStack> homeless = new ArrayList<>();

        if (inventory) {
            Inventory target = player.getInventory();
            for (int i = 0; i < 41; i++) {
                // Every vanilla slot is set, so slots missing from items become empty.
                target.setItem(i, copyOf(items.get(Slots.fromVanillaIndex(i))));
            }
            Int2ObjectMap<ItemStack> extras = new Int2ObjectOpenHashMap<>();
            items.int2ObjectEntrySet().forEach(e -> {
                if (Slots.isExtra(e.getIntKey())) extras.put(e.getIntKey(), e.getValue());
            });
            // Mod slots are only touched when the backup holds extra slots. Otherwise the live mod
            // slots stay as they are.
            if (!extras.isEmpty()) {
                // Resolve the slot keys first, then set every mod slot the player has; slots
                // missing from the backup are cleared.
                Map<String, ItemStack> wanted = resolve(player, extras, keys, homeless);
                for (Map.Entry<String, ItemStack> slot : ModSlots.read(player).entrySet()) {
                    // Removing from wanted leaves only keys the player has no slot for.
                    ItemStack stack = wanted.remove(slot.getKey());
                    // A slot that is empty in both is skipped. A null stack clears the slot.
                    if (stack == null && slot.getValue().isEmpty()) continue;
                    putModSlot(player, slot.getKey(), stack, homeless);
                }
                homeless.addAll(wanted.values()); // keys the live player has no slots for
            }
        }

        if (enderChest) {
            PlayerEnderChestContainer enderChestInventory = player.getEnderChestInventory();
            for (int i = 0; i < Math.min(enderChestInventory.getContainerSize(), Slots.ENDER_SIZE); i++) {
                // Ender slots missing from items are cleared too.
                enderChestInventory.setItem(i, copyOf(items.get(Slots.ENDER_START + i)));
            }
        }

        player.inventoryMenu.broadcastChanges();
        // Leftovers are handed over through give, with the same fallback rules.
        return give(player, homeless);
    }

    /** Restores only the given slots, otherwise like {@link #restore}. */
    public static List<ItemStack> restoreSlots(ServerPlayer player, Int2ObjectMap<ItemStack> items,
                                               IntCollection slots, @Nullable SlotKeys keys) {
        List<ItemStack> homeless = new ArrayList<>();
        Int2ObjectMap<ItemStack> extras = new Int2ObjectOpenHashMap<>();
        for (int slot : slots) {
            // The vanilla mapping is checked before the ender and extra ranges.
            int vanilla = Slots.vanillaIndex(slot);
            if (vanilla >= 0) {
                player.getInventory().setItem(vanilla, copyOf(items.get(slot)));
            } else if (Slots.isEnderChest(slot)) {
                // For example, slot 2005 is ender index 5.
                player.getEnderChestInventory().setItem(slot - Slots.ENDER_START, copyOf(items.get(slot)));
            } else if (Slots.isExtra(slot)) {
                // Mod slots are resolved by key below.
                extras.put(slot, items.getOrDefault(slot, ItemStack.EMPTY));
            }
        }
        if (!extras.isEmpty()) {
            List<ItemStack> unresolved = new ArrayList<>();
            Map<String, ItemStack> wanted = resolve(player, extras, keys, unresolved);
            // Every resolved key is set, including empty stacks, which clear the slot.
            wanted.forEach((key, stack) -> putModSlot(player, key, stack, homeless));
            // Empty stacks without a key are discarded, since there is nothing to give.
            unresolved.stream().filter(s -> !s.isEmpty()).forEach(homeless::add);
        }
        player.inventoryMenu.broadcastChanges();
        return give(player, homeless);
    }

    /**
     * Adds the stacks to the receiver's inventory. What does not fit is dropped for an online
     * receiver and put into the ender chest for an offline one.
     *
     * @return what an offline receiver had no room for
     */
    public static List<ItemStack> give(ServerPlayer receiver, Iterable<ItemStack> stacks) {
        List<ItemStack> left = new ArrayList<>();
        boolean offline = OfflinePlayers.isOffline(receiver);
        for (ItemStack stack : stacks) {
            // A copy, because Inventory.add shrinks the stack it is given. The caller's stacks
            // stay unchanged.
            ItemStack remaining = stack.copy();
            // add returns false when not everything fit, and remaining then holds the rest.
            if (!receiver.getInventory().add(remaining) && !remaining.isEmpty()) {
                if (!offline) {
                    receiver.drop(remaining, false);
                } else {
                    // addItem returns what did not fit in the ender chest.
                    remaining = receiver.getEnderChestInventory().addItem(remaining);
                    if (!remaining.isEmpty()) left.add(remaining);
                }
            }
        }
        return left;
    }

    /** Maps extra-slot numbers to slot keys; stacks without a key go to {@code homeless}. */
    private static Map<String, ItemStack> resolve(ServerPlayer player, Int2ObjectMap<ItemStack> extras,
                                                  @Nullable SlotKeys keys, List<ItemStack> homeless) {
        Map<String, ItemStack> wanted = new HashMap<>();
        List<String> legacy = null;
        for (Int2ObjectMap.Entry<ItemStack> slot : extras.int2ObjectEntrySet()) {
            String key = null;
            if (Slots.isModSlot(slot.getIntKey())) {
                // Mod slot numbers need keys. Without them the stack goes to homeless.
                key = keys == null ? null : keys.key(slot.getIntKey());
            } else { // older snapshots number Curios slots from 1000
                // Fetched at most once per call.
                if (legacy == null) legacy = ModSlots.legacyCurioKeys(player);
                int index = slot.getIntKey() - Slots.CURIOS_START;
                // For example, 1003 becomes legacy index 3. An index past the list has no key.
                key = index < legacy.size() ? legacy.get(index) : null;
            }
            if (key == null) {
                homeless.add(slot.getValue());
                continue;
            }
            wanted.put(key, slot.getValue());
        }
        return wanted;
    }

    private static void putModSlot(ServerPlayer player, String key, @Nullable ItemStack stack, List<ItemStack> homeless) {
        ItemStack target = copyOf(stack);
        ItemStack current = ModSlots.get(player, key);
        // A slot already holding an equal stack is left untouched.
        if (ItemStack.matches(current, target)) return;
        if (!ModSlots.set(player, key, target)) {
            InventoryBackups.LOGGER.info("Slot {} of {} did not take the restored item, it goes into the inventory",
                    key, player.getScoreboardName());
            // A refused clear (empty target) adds nothing to homeless.
            if (!target.isEmpty()) homeless.add(target);
        }
    }

    private static ItemStack copyOf(@Nullable ItemStack stack) {
        return stack == null ? ItemStack.EMPTY : stack.copy();
    }

    private static void putIfPresent(Int2ObjectMap<ItemStack> slots, int slot, ItemStack stack) {
        // Only non-empty stacks are stored, as the live objects, not as copies.
        if (!stack.isEmpty()) slots.put(slot, stack);
    }
}
