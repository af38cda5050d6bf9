/*
 * Exposes the per-player ItemStackHandler of Cosmetic Armor Reworked as armor/index keys. Each
 * operation fetches the handler afresh through the static getCAStacks, keyed by the player's UUID,
 * and reads or writes its slots directly. Only the Method handle is cached, and it is looked up on
 * first use.
 */
package com.galtaria.inventorybackups.compat;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Cosmetic Armor Reworked's cosmetic armor slots, reached by reflection through its
 * CosArmorAPI.
 */
final class CosmeticArmorSlots implements SlotProvider {
    private static final String TYPE = "armor";

    /**
     * Looked up lazily in stacks; if the lookup throws, it stays null and is tried again on the
     * next call.
     */
    @Nullable
    private Method getStacks;

    @Override public String id() { return "cosmeticarmor"; }

    @Override
    public boolean available() { return ModList.get().isLoaded("cosmeticarmorreworked"); }

    @Override
    public void read(Player player, BiConsumer<String, ItemStack> slots) throws ReflectiveOperationException {
        ItemStackHandler stacks = stacks(player);
        for (int i = 0; i < stacks.getSlots(); ++i) {
            slots.accept(TYPE + "/" + i, stacks.getStackInSlot(i));
        }
    }

    @Override
    public ItemStack get(Player player, String slot) throws ReflectiveOperationException {
        int index = index(player, slot);
        // -1 marks a rejected key, which reads as an empty stack.
        return index < 0 ? ItemStack.EMPTY : stacks(player).getStackInSlot(index);
    }

    @Override
    public boolean set(Player player, String slot, ItemStack stack) throws ReflectiveOperationException {
        int index = index(player, slot);
        if (index < 0) return false;

        // Writes straight into the handler; this provider sends no change notification of its own.
        stacks(player).setStackInSlot(index, stack);
        return true;
    }

    private int index(Player player, String slot) throws ReflectiveOperationException {
        SlotProvider.IndexedSlot indexed = SlotProvider.indexed(slot);
        // Rejects other types and indexes past the handler's slot count; with 4 slots, armor/4
        // gives -1.
        if (indexed == null || !indexed.type().equals(TYPE)
                || indexed.index() >= stacks(player).getSlots()) {
            return -1;
        }
        return indexed.index();
    }

    private ItemStackHandler stacks(Player player) throws ReflectiveOperationException {
        if (getStacks == null) {
            getStacks = Class.forName("lain.mods.cos.api.CosArmorAPI").getMethod("getCAStacks", UUID.class);
        }
        // The handler is looked up by UUID, not by the Player object.
        return (ItemStackHandler) getStacks.invoke(null, player.getUUID());
    }
}
