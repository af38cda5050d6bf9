/*
 * Reads and writes Curios slots by reflection, keyed type/index for a slot type's regular stacks
 * and cosmetic/type/index for its cosmetic ones. The player's curios map comes from
 * getCuriosInventory followed by getCurios. read walks each handler in that map. stacks resolves
 * one key to a single stack handler, and get and set check the index against getSlots before
 * touching it. legacyOrder lists the regular keys only, for ModSlots.legacyCurioKeys. The
 * reflective handles are built on first use and cached in api.
 */
package com.galtaria.inventorybackups.compat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Curios, reached by reflection. Cosmetic stacks are read and written alongside the normal
 * ones, under a separate prefix.
 */
final class CuriosSlots implements SlotProvider {
    /**
     * Stripped in stacks before parsing, so cosmetic/ring/0 looks up type ring.
     */
    private static final String COSMETIC = "cosmetic/";

    @Nullable
    private Api api;

    @Override public String id() { return "curios"; }

    @Override
    public boolean available() {
        // Stays off when cclayer is loaded.
        return ModList.get().isLoaded("curios") && !ModList.get().isLoaded("cclayer");
    }

    @Override
    public void read(Player player, BiConsumer<String, ItemStack> slots) throws ReflectiveOperationException {
        Api api = api();
        for (var entry : api.curios(player).entrySet()) {
            Object handler = entry.getValue();
            String type = entry.getKey();
            readStacks(api, api.getStacks.invoke(handler), type, slots);

            // Cosmetic entries are emitted only for handlers whose hasCosmetic returns true.
            if ((boolean) api.hasCosmetic.invoke(handler)) {
                readStacks(api, api.getCosmeticStacks.invoke(handler), COSMETIC + type, slots);
            }
        }
    }

    private static void readStacks(Api api, Object stacks, String type, BiConsumer<String, ItemStack> slots)
            throws ReflectiveOperationException {
        // The slot count is read once; each index then costs one reflective getStackInSlot call.
        int count = (int) api.getSlots.invoke(stacks);
        for (int i = 0; i < count; ++i) {
            slots.accept(type + "/" + i, (ItemStack) api.getStackInSlot.invoke(stacks, i));
        }
    }

    @Override
    public ItemStack get(Player player, String slot) throws ReflectiveOperationException {
        Api api = api();
        Object stacks = stacks(api, player, slot);
        // Parsed from the full key, prefix included; only the index is used here, and it is the
        // same either way because indexed splits at the last slash: cosmetic/ring/1 gives index 1.
        SlotProvider.IndexedSlot indexed = SlotProvider.indexed(slot);
        // A null handler, an unparsable key or an index past getSlots all read as an empty stack.
        if (stacks == null || indexed == null || indexed.index() >= (int) api.getSlots.invoke(stacks)) {
            return ItemStack.EMPTY;
        }
        return (ItemStack) api.getStackInSlot.invoke(stacks, indexed.index());
    }

    @Override
    public boolean set(Player player, String slot, ItemStack stack) throws ReflectiveOperationException {
        Api api = api();
        Object stacks = stacks(api, player, slot);
        SlotProvider.IndexedSlot indexed = SlotProvider.indexed(slot);
        if (stacks == null || indexed == null || indexed.index() >= (int) api.getSlots.invoke(stacks)) {
            return false;
        }
        // Writes through the dynamic stack handler's setStackInSlot, after the same bounds check
        // that get uses.
        api.setStackInSlot.invoke(stacks, indexed.index(), stack);
        return true;
    }

    /** Slot keys of the regular curio stacks, in the iteration order of the curios map. */
    List<String> legacyOrder(Player player) throws ReflectiveOperationException {
        Api api = api();
        List<String> order = new ArrayList<>();
        for (var entry : api.curios(player).entrySet()) {
            // Counts the regular stacks only; cosmetic stacks never appear in this order.
            int count = (int) api.getSlots.invoke(api.getStacks.invoke(entry.getValue()));
            for (int i = 0; i < count; ++i) {
                // The keys carry no provider prefix; ModSlots.legacyCurioKeys adds curios: to each
                // one.
                order.add(entry.getKey() + "/" + i);
            }
        }
        return order;
    }

    /** Null if the type is missing or, for a cosmetic slot, the type has no cosmetic stacks. */
    @Nullable
    private static Object stacks(Api api, Player player, String slot) throws ReflectiveOperationException {
        boolean cosmetic = slot.startsWith(COSMETIC);
        SlotProvider.IndexedSlot indexed = SlotProvider.indexed(cosmetic ? slot.substring(COSMETIC.length()) : slot);
        if (indexed == null) return null;

        Object handler = api.curios(player).get(indexed.type());
        if (handler == null) return null;
        // Checked before getCosmeticStacks is called, so a type without cosmetics gives null
        // instead of a handler.
        if (cosmetic && !(boolean) api.hasCosmetic.invoke(handler)) return null;

        return cosmetic ? api.getCosmeticStacks.invoke(handler) : api.getStacks.invoke(handler);
    }

    private Api api() throws ReflectiveOperationException {
        if (api == null) api = new Api();
        return api;
    }

    /**
     * Needed for the unchecked cast of the getCurios result to Map<String, Object> in curios.
     */
    @SuppressWarnings("unchecked")
    private static final class Api {
        final Method getCuriosInventory, getCurios, getStacks, getCosmeticStacks,
                hasCosmetic, getSlots, getStackInSlot, setStackInSlot;

        Api() throws ReflectiveOperationException {
            Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
            Class<?> inventory = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler");
            Class<?> stacksHandler = Class.forName("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler");
            Class<?> dynamic = Class.forName("top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler");

            getCuriosInventory = api.getMethod("getCuriosInventory", LivingEntity.class);
            getCurios = inventory.getMethod("getCurios");
            getStacks = stacksHandler.getMethod("getStacks");
            getCosmeticStacks = stacksHandler.getMethod("getCosmeticStacks");
            hasCosmetic = stacksHandler.getMethod("hasCosmetic");
            getSlots = dynamic.getMethod("getSlots");
            getStackInSlot = dynamic.getMethod("getStackInSlot", int.class);
            setStackInSlot = dynamic.getMethod("setStackInSlot", int.class, ItemStack.class);
        }

        Map<String, Object> curios(Player player) throws ReflectiveOperationException {
            Optional<?> inventory = (Optional<?>) getCuriosInventory.invoke(null, player);
            // With no Curios inventory the map is empty, so read emits nothing and every key
            // resolves to null.
            return inventory.isEmpty() ? Map.of() : (Map<String, Object>) getCurios.invoke(inventory.get());
        }
    }
}
