// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.AbstractContainerMenu: slots, the carried stack, clicks and slot sync.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<ContainerListener> listeners = new ArrayList<>();
    @Nullable
    private final MenuType<?> menuType;
    private ItemStack carried = ItemStack.EMPTY;

    /**
     * containerId is dropped here, while Minecraft keeps it in a public containerId field.
     */
    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected static void checkContainerSize(Container container, int size) {
        if (container.getContainerSize() < size) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize()
                    + " is smaller than expected " + size);
        }
    }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void addSlotListener(ContainerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            broadcastChanges();
        }
    }

    public void removeSlotListener(ContainerListener listener) {
        listeners.remove(listener);
    }

    /** Tells the listeners of every slot whose stack differs from the last synced copy. */
    public void broadcastChanges() {
        // Only slots are compared; Minecraft also syncs the carried stack and data slots.
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                ItemStack copy = now.copy();
                lastSlots.set(i, copy);
                for (ContainerListener listener : List.copyOf(listeners)) {
                    listener.slotChanged(this, i, copy);
                }
            }
        }
    }

    /** A left (button 0) or right (button 1) PICKUP click on a slot, as a client sends it. */
    public void clicked(int index, int button, ClickType type, Player player) {
        // Other click types and the outside-window index -999, which in Minecraft drops the
        // carried stack, do nothing here.
        if (type != ClickType.PICKUP || index < 0 || index >= slots.size()) {
            return;
        }
        Slot slot = slots.get(index);
        ItemStack here = slot.getItem();
        if (carried.isEmpty()) {
            if (!here.isEmpty() && slot.mayPickup(player)) {
                carried = slot.remove(button == 0 ? here.getCount() : (here.getCount() + 1) / 2);
                slot.setChanged();
            }
        } else if (slot.mayPlace(carried)) {
            if (here.isEmpty()) {
                slot.set(carried.split(Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried))));
            } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(here) - here.getCount());
                if (n > 0) {
                    here.grow(n);
                    carried.shrink(n);
                    slot.setChanged();
                }
            } else if (carried.getCount() <= slot.getMaxStackSize(carried) && slot.mayPickup(player)) {
                ItemStack held = carried;
                carried = here;
                slot.set(held);
            }
        }
        if (carried.isEmpty()) {
            carried = ItemStack.EMPTY;
        }
    }

    public ItemStack quickMoveStack(Player player, int index) {
        // Always EMPTY here, so shift-clicks move nothing; in Minecraft each menu must implement
        // this.
        return ItemStack.EMPTY;
    }

    /** Gives the carried stack back to the player (dropping what does not fit). */
    public void removed(Player player) {
        // Runs for any player; Minecraft acts only for a server player and drops the stack when
        // that player is dead or disconnected.
        if (!carried.isEmpty()) {
            ItemStack back = carried;
            carried = ItemStack.EMPTY;
            if (!player.getInventory().add(back)) {
                player.drop(back, false);
            }
        }
    }

    public abstract boolean stillValid(Player player);
}
