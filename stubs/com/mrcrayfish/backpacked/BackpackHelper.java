// Stand-in for com.mrcrayfish.backpacked.BackpackHelper as compat/BackpackedSlots reaches it: reads and fills the backpack slots.
package com.mrcrayfish.backpacked;

import com.mrcrayfish.backpacked.core.ModSyncedDataKeys;
import com.mrcrayfish.backpacked.item.BackpackItem;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class BackpackHelper {
    private BackpackHelper() {
    }

    public static NonNullList<ItemStack> getBackpacks(Player player) {
        return ModSyncedDataKeys.BACKPACKS.getValue(player);
    }

    /** Only a backpack, or nothing, goes into an existing slot. */
    public static boolean setBackpackStack(Player player, ItemStack stack, int index) {
        NonNullList<ItemStack> backpacks = getBackpacks(player);
        if (index < 0 || index >= backpacks.size() || !stack.isEmpty() && !(stack.getItem() instanceof BackpackItem)) {
            return false;
        }
        backpacks.set(index, stack);
        return true;
    }
}
