// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.PlayerEnderChestContainer: a player's 27 ender chest slots.
package net.minecraft.world.inventory;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * stillValid stays always true here; Minecraft's also fails once the ender chest in use is no
 * longer valid for the player.
 */
public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() {
        super(27);
    }

    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int i = 0; i < getContainerSize(); i++) {
            if (!getItem(i).isEmpty()) {
                CompoundTag tag = (CompoundTag) getItem(i).save(registries);
                tag.putByte("Slot", (byte) i);
                list.add(tag);
            }
        }
        return list;
    }

    public void fromTag(ListTag list, HolderLookup.Provider registries) {
        clearContent();
        for (Tag entry : list) {
            CompoundTag tag = (CompoundTag) entry;
            int slot = tag.getByte("Slot") & 255;
            if (slot < getContainerSize()) {
                setItem(slot, ItemStack.parseOptional(registries, tag));
            }
        }
    }
}
