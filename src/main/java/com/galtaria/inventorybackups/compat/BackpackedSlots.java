/*
 * Exposes the player's Backpacked backpack list as slot keys back/0, back/1 and so on. read and
 * get take the list from the static BackpackHelper.getBackpacks. set goes through setBackpackStack
 * and, only when that reports success, writes a copy of the whole list back through the BACKPACKS
 * synced data key. accepts limits these slots to items that are instances of BackpackItem. The
 * reflective handles are built on first use and cached in api.
 */
package com.galtaria.inventorybackups.compat;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Backpacked's backpack slots, reached by reflection through its BackpackHelper and its
 * synced data.
 *
 * <p>Only a backpack item is accepted into these slots.
 */
final class BackpackedSlots implements SlotProvider {
    /**
     * The only type this provider recognises; keys of any other type map to index -1.
     */
    private static final String TYPE = "back";

    @Nullable
    private Api api;

    @Override public String id() { return "backpacked"; }

    @Override
    public boolean available() { return ModList.get().isLoaded("backpacked"); }

    @Override
    public void read(Player player, BiConsumer<String, ItemStack> slots) throws ReflectiveOperationException {
        List<?> backpacks = api().backpacks(player);
        for (int i = 0; i < backpacks.size(); ++i) {
            // One key per list element, in list order.
            slots.accept(TYPE + "/" + i, (ItemStack) backpacks.get(i));
        }
    }

    @Override
    public ItemStack get(Player player, String slot) throws ReflectiveOperationException {
        int index = index(slot);
        List<?> backpacks = api().backpacks(player);
        // Out-of-range indexes read as empty; with one backpack, back/1 gives EMPTY.
        return index < 0 || index >= backpacks.size() ? ItemStack.EMPTY : (ItemStack) backpacks.get(index);
    }

    @Override
    public boolean set(Player player, String slot, ItemStack stack) throws ReflectiveOperationException {
        int index = index(slot);
        Api api = api();
        // The upper bound is not checked here; it is left to setBackpackStack, whose Boolean
        // result decides the return value. A rejected key or a false result skips the write-back.
        if (index < 0 || !(Boolean) api.setBackpackStack.invoke(null, player, stack, index)) {
            return false;
        }

        // Write copies of the current backpacks back through the synced data key.
        List<?> backpacks = api.backpacks(player);
        // The list starts full of EMPTY and each entry is replaced by a copy, so the value handed
        // to setValue holds stacks separate from the ones in the list that was read.
        NonNullList<ItemStack> copy = NonNullList.withSize(backpacks.size(), ItemStack.EMPTY);
        for (int i = 0; i < backpacks.size(); ++i) {
            copy.set(i, ((ItemStack) backpacks.get(i)).copy());
        }
        // setValue is invoked on the key object, with the player as the entity and the copied list
        // as the value.
        api.setValue.invoke(api.key, player, copy);

        return true;
    }

    @Override
    public boolean accepts(Player player, String slot, ItemStack stack) {
        try {
            // The slot key is ignored; only the item's class matters. Reflection failures are
            // swallowed and read as false, so an exception never leaves accepts.
            return api().backpackItem.isInstance(stack.getItem());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    private static int index(String slot) {
        SlotProvider.IndexedSlot indexed = SlotProvider.indexed(slot);
        // back/0 gives 0, while front/0, or a bare back with no index, gives -1.
        return indexed == null || !indexed.type().equals(TYPE) ? -1 : indexed.index();
    }

    private Api api() throws ReflectiveOperationException {
        if (api == null) api = new Api();
        return api;
    }

    private static final class Api {
        final Method getBackpacks, setBackpackStack, setValue;
        /**
         * The value of the static BACKPACKS field, read once with a null receiver.
         */
        final Object key;
        final Class<?> backpackItem;

        Api() throws ReflectiveOperationException {
            Class<?> helper = Class.forName("com.mrcrayfish.backpacked.BackpackHelper");
            getBackpacks = helper.getMethod("getBackpacks", Player.class);
            setBackpackStack = helper.getMethod("setBackpackStack", Player.class, ItemStack.class, int.class);
            // Used for the write-back in set.
            key = Class.forName("com.mrcrayfish.backpacked.core.ModSyncedDataKeys").getField("BACKPACKS").get(null);
            setValue = Class.forName("com.mrcrayfish.framework.api.sync.SyncedDataKey")
                    .getMethod("setValue", Entity.class, Object.class);
            backpackItem = Class.forName("com.mrcrayfish.backpacked.item.BackpackItem");
        }

        List<?> backpacks(Player player) throws ReflectiveOperationException {
            return (List<?>) getBackpacks.invoke(null, player);
        }
    }
}
