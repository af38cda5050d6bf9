package com.galtaria.inventorybackups.compat;

import java.util.function.BiConsumer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * One modded slot set, read and written by slot key. {@link ModSlots} prefixes each key
 * with the provider's id.
 */
public interface SlotProvider {
    /** The key prefix, also used to name the provider in log messages. */
    String id();

    /**
     * ModSlots checks this before using a provider and treats a thrown exception as unavailable.
     */
    boolean available();

    void read(Player player, BiConsumer<String, ItemStack> slots)
        throws ReflectiveOperationException;

    ItemStack get(Player player, String slot) throws ReflectiveOperationException;

    boolean set(Player player, String slot, ItemStack stack) throws ReflectiveOperationException;

    /** Whether the stack may go into the slot; true unless a provider has its own rules. */
    default boolean accepts(Player player, String slot, ItemStack stack) {
        return true;
    }

    /**
     * Slot key split into its type and its trailing index.
     */
    record IndexedSlot(String type, int index) {}

    /**
     * Splits at the last slash: "a/b/3" gives type "a/b" and index 3. No slash, a leading slash or
     * a non-numeric tail gives null. A leading minus parses, so the index can be negative.
     */
    static IndexedSlot indexed(String slot) {
        int slash = slot.lastIndexOf('/');
        if (slash <= 0) return null;
        try {
            return new IndexedSlot(slot.substring(0, slash), Integer.parseInt(slot.substring(slash + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
