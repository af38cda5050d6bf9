// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.ContainerListener: told of menu slot changes on sync.
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

public interface ContainerListener {
    void slotChanged(AbstractContainerMenu menu, int slot, ItemStack stack);

    void dataChanged(AbstractContainerMenu menu, int property, int value);
}
