// Stand-in for com.tiviacz.travelersbackpack.capability.ITravelersBackpack as compat/TravelersBackpackSlots reaches it: the worn backpack.
package com.tiviacz.travelersbackpack.capability;

import net.minecraft.world.item.ItemStack;

public class ITravelersBackpack {
    private ItemStack backpack = ItemStack.EMPTY;

    ITravelersBackpack() {
    }

    public ItemStack getBackpack() {
        return backpack;
    }

    public void equipBackpack(ItemStack stack) {
        backpack = stack;
    }

    public void remove() {
        backpack = ItemStack.EMPTY;
    }
}
