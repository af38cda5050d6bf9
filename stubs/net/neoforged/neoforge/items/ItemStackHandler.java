// Stand-in for NeoForge's net.neoforged.neoforge.items.ItemStackHandler: a fixed list of item stacks.
package net.neoforged.neoforge.items;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class ItemStackHandler {
    protected NonNullList<ItemStack> stacks;

    public ItemStackHandler(int size) {
        stacks = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public int getSlots() {
        return stacks.size();
    }

    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    /**
     * There is no slot range check here, whereas NeoForge's handler throws a RuntimeException for
     * an out-of-range slot.
     */
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
        onContentsChanged(slot);
    }

    protected void onContentsChanged(int slot) {
    }
}
