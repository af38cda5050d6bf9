// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.player.Inventory: 36 main slots, 4 armor (36-39) and the offhand (40).
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public final Player player;
    public int selected;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    /** The compartment holding a slot index; the index is then made relative to it in {@code at[0]}. */
    private NonNullList<ItemStack> locate(int[] at) {
        for (NonNullList<ItemStack> list : compartments) {
            if (at[0] < list.size()) {
                return list;
            }
            at[0] -= list.size();
        }
        return null;
    }

    @Override
    public int getContainerSize() {
        return 41;
    }

    @Override
    public boolean isEmpty() {
        return compartments.stream().flatMap(List::stream).allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        int[] at = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : locate(at);
        return list == null ? ItemStack.EMPTY : list.get(at[0]);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        int[] at = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : locate(at);
        if (list != null) {
            list.set(at[0], stack);
            // Counts as a change here; Minecraft's Inventory.setItem only stores the stack and
            // leaves timesChanged alone.
            setChanged();
        }
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        int[] at = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : locate(at);
        ItemStack taken = list == null ? ItemStack.EMPTY : ContainerHelper.removeItem(list, at[0], count);
        if (!taken.isEmpty()) {
            setChanged();
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        int[] at = {slot};
        NonNullList<ItemStack> list = slot < 0 ? null : locate(at);
        return list == null ? ItemStack.EMPTY : ContainerHelper.takeItem(list, at[0]);
    }

    /** Merges into matching main stacks, then fills empty main slots; shrinks the argument, true when all of it fit. */
    public boolean add(ItemStack stack) {
        // Returns true here only if the whole stack fit; Minecraft returns true once any part was
        // added, and tries the selected slot and the offhand first.
        int before = stack.getCount();
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
                ItemStack here = items.get(i);
                if (pass == 0 && !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                    int n = Math.min(stack.getCount(), getMaxStackSize(here) - here.getCount());
                    if (n > 0) {
                        here.grow(n);
                        stack.shrink(n);
                    }
                } else if (pass == 1 && here.isEmpty()) {
                    items.set(i, stack.split(getMaxStackSize(stack)));
                }
            }
        }
        if (stack.getCount() != before) {
            setChanged();
        }
        return stack.isEmpty();
    }

    public boolean contains(ItemStack stack) {
        return compartments.stream().flatMap(List::stream)
                .anyMatch(s -> !s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack));
    }

    public int getTimesChanged() {
        return timesChanged;
    }

    @Override
    public void setChanged() {
        timesChanged++;
    }

    @Override
    public boolean stillValid(Player player) {
        // Minecraft also gives false when the given player is more than 8 blocks from this
        // inventory's owner.
        return !this.player.isRemoved();
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) {
            list.replaceAll(s -> ItemStack.EMPTY);
        }
        setChanged();
    }

    /** Slot bytes as saved: main 0-35, armor 100-103, offhand 150. */
    public ListTag save(ListTag list) {
        HolderLookup.Provider registries = player.registryAccess();
        for (int i = 0; i < 41; i++) {
            if (!getItem(i).isEmpty()) {
                CompoundTag tag = (CompoundTag) getItem(i).save(registries);
                tag.putByte("Slot", (byte) (i < 36 ? i : i < 40 ? 64 + i : 150));
                list.add(tag);
            }
        }
        return list;
    }

    public void load(ListTag list) {
        for (NonNullList<ItemStack> l : compartments) {
            l.replaceAll(s -> ItemStack.EMPTY);
        }
        for (Tag entry : list) {
            CompoundTag tag = (CompoundTag) entry;
            int slot = tag.getByte("Slot") & 255;
            int index = slot < 36 ? slot : slot >= 100 && slot < 104 ? slot - 64 : slot == 150 ? 40 : -1;
            if (index >= 0) {
                setItem(index, ItemStack.parseOptional(player.registryAccess(), tag));
            }
        }
    }
}
