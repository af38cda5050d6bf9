// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.InventoryMenu: the player's own 46-slot menu (the crafting slots take nothing).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    private final SimpleContainer crafting = new SimpleContainer(5);

    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        for (int i = 0; i < 5; i++) {
            // All five refuse items here; in Minecraft slots 1-4 form a crafting grid and slot 0
            // gives the result.
            addSlot(new Slot(crafting, i, i == 0 ? 154 : 98 + (i - 1) % 2 * 18, i == 0 ? 28 : 18 + (i - 1) / 2 * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false;
                }
            });
        }
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        }
        addSlot(new Slot(inventory, 40, 77, 62));
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
