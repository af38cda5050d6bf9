/*
 * Sums stack counts per distinct item-and-components pair with a linear scan, keeping one count-1
 * prototype per pair in first-seen order.
 */
package com.galtaria.inventorybackups.backup;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** Counts items per item and components, in insertion order. */
final class ItemTally {

    /**
     * Parallel lists: counts.get(i) is the total for prototypes.get(i).
     */
    private final List<ItemStack> prototypes = new ArrayList<>();
    private final List<Integer> counts = new ArrayList<>();

    void add(ItemStack stack) {
        if (stack.isEmpty()) return;
        for (int i = 0; i < prototypes.size(); i++) {
            if (ItemStack.isSameItemSameComponents(prototypes.get(i), stack)) {
                counts.set(i, counts.get(i) + stack.getCount());
                return;
            }
        }
        prototypes.add(stack.copyWithCount(1));
        counts.add(stack.getCount());
    }

    /**
     * Zero when the item was never added.
     */
    int count(ItemStack prototype) {
        for (int i = 0; i < prototypes.size(); i++) {
            if (ItemStack.isSameItemSameComponents(prototypes.get(i), prototype)) return counts.get(i);
        }
        return 0;
    }

    /** Every distinct item seen in either tally. */
    List<ItemStack> union(ItemTally other) {
        // Counts are discarded; this tally's items come first, then the new ones from other.
        ItemTally all = new ItemTally();
        prototypes.forEach(all::add);
        other.prototypes.forEach(all::add);
        return all.prototypes;
    }

    /**
     * Returns the live list, not a copy.
     */
    List<ItemStack> prototypes() {
        return prototypes;
    }
}
