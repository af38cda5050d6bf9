// Stand-in for Minecraft 1.21.1's net.minecraft.world.SimpleContainer: a list of slots that tells its listeners of changes.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final NonNullList<ItemStack> items;
    private final List<ContainerListener> listeners = new ArrayList<>();

    public SimpleContainer(int size) {
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public void addListener(ContainerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ContainerListener listener) {
        listeners.remove(listener);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int count) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, count);
        if (!taken.isEmpty()) {
            setChanged();
        }
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        return ContainerHelper.takeItem(items, slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // The stack is stored at its full count here, while Minecraft's SimpleContainer.setItem
        // first limits it to the slot's maximum stack size.
        items.set(slot, stack);
        setChanged();
    }

    /** Merges into matching stacks, then fills empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        ItemStack left = stack.copy();
        for (int pass = 0; pass < 2 && !left.isEmpty(); pass++) {
            for (int i = 0; i < items.size() && !left.isEmpty(); i++) {
                ItemStack here = items.get(i);
                if (pass == 0 && !here.isEmpty() && ItemStack.isSameItemSameComponents(here, left)) {
                    int n = Math.min(left.getCount(), getMaxStackSize(here) - here.getCount());
                    if (n > 0) {
                        here.grow(n);
                        left.shrink(n);
                    }
                } else if (pass == 1 && here.isEmpty()) {
                    items.set(i, left.split(getMaxStackSize(left)));
                }
            }
        }
        if (left.getCount() != stack.getCount()) {
            setChanged();
        }
        return left.isEmpty() ? ItemStack.EMPTY : left;
    }

    @Override
    public void setChanged() {
        for (ContainerListener listener : List.copyOf(listeners)) {
            listener.containerChanged(this);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        for (int i = 0; i < items.size(); i++) {
            items.set(i, ItemStack.EMPTY);
        }
        setChanged();
    }
}
