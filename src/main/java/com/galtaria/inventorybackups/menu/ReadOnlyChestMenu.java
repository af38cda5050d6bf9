/*
 * Shows a container in a chest layout by handing construction straight to ChestMenu. ChestMenu's
 * slot setup goes through the overridden addSlot, so both the container rows and the viewer's own
 * inventory rows end up as LockedSlot.
 */
package com.galtaria.inventorybackups.menu;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

// Chest só-leitura: todas as slots ficam travadas e shift-click não move nada.
public final class ReadOnlyChestMenu extends ChestMenu {

    public ReadOnlyChestMenu(MenuType<?> type, int id, Inventory playerInv, Container container, int rows) {
        super(type, id, playerInv, container, rows);
    }

    @Override
    protected Slot addSlot(Slot slot) {
        // Keeps the original container, index and screen position, and swaps only the slot class.
        return super.addSlot(new LockedSlot(slot.container, slot.getContainerSlot(), slot.x, slot.y));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
