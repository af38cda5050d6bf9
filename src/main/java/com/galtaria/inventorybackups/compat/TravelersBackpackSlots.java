/*
 * Exposes a single "back" slot for the optional backpack mod, reading and writing the backpack
 * through that mod's player attachment, which is reached by reflection. Every slot operation first
 * calls api(), which builds the reflective handles once and then reuses them; after that call the
 * field may be read directly. A player without an attachment, or any slot name other than "back",
 * yields an empty stack or a refused write. Reflection failures propagate to the caller, except in
 * accepts, which turns them into false.
 */
package com.galtaria.inventorybackups.compat;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * The Traveler's Backpack back slot, held as a data attachment and reached by reflection,
 * since the mod is optional.
 */
final class TravelersBackpackSlots implements SlotProvider {

    /**
     * The only slot name this provider reports, reads or writes.
     */
    private static final String SLOT = "back";

    /**
     * Built lazily by api(); it stays null if building it throws, so the next call tries again.
     */
    @Nullable
    private Api api;

    @Override
    public String id() {
        return "travelersbackpack";
    }

    @Override
    public boolean available() {
        return ModList.get().isLoaded("travelersbackpack");
    }

    @Override
    public void read(Player player, BiConsumer<String, ItemStack> slots) throws ReflectiveOperationException {
        // api() must run before the field is dereferenced on the next line, since it is what
        // assigns the field.
        Object attachment = api().attachment(player);
        if (attachment != null) {
            slots.accept(SLOT, (ItemStack) api.getBackpack.invoke(attachment));
        }
    }

    @Override
    public ItemStack get(Player player, String slot) throws ReflectiveOperationException {
        // Unknown slot names take the same path as a missing attachment and read as an empty
        // stack.
        Object attachment = SLOT.equals(slot) ? api().attachment(player) : null;
        return attachment == null ? ItemStack.EMPTY : (ItemStack) api.getBackpack.invoke(attachment);
    }

    @Override
    public boolean set(Player player, String slot, ItemStack backpack) throws ReflectiveOperationException {
        Object attachment = SLOT.equals(slot) ? api().attachment(player) : null;
        // Parsed as attachment == null || (!empty && !isBackpack): a non-backpack stack is
        // refused, while an empty stack passes and means "clear the slot".
        if (attachment == null || !backpack.isEmpty() && !api.isBackpack(backpack)) {
            return false;
        }
        // An empty stack removes the equipped backpack rather than equipping nothing.
        if (backpack.isEmpty()) {
            api.remove.invoke(attachment);
        } else {
            api.equipBackpack.invoke(attachment, backpack);
        }
        return true;
    }

    @Override
    public boolean accepts(Player player, String slot, ItemStack stack) {
        try {
            // Ignores both the player and the slot name, so any backpack item is accepted for any
            // slot.
            return api().isBackpack(stack);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private Api api() throws ReflectiveOperationException {
        if (api == null) {
            api = new Api();
        }
        return api;
    }

    /** Reflection over the mod's attachment API. */
    private static final class Api {

        /**
         * Handles resolved once in the constructor; if any lookup fails, the whole Api is never
         * built.
         */
        final Method getAttachment;
        final Method getBackpack;
        final Method equipBackpack;
        final Method remove;
        final Class<?> backpackItem;

        Api() throws ReflectiveOperationException {
            Class<?> utils = Class.forName("com.tiviacz.travelersbackpack.capability.AttachmentUtils");
            Class<?> attachment = Class.forName("com.tiviacz.travelersbackpack.capability.ITravelersBackpack");
            this.getAttachment = utils.getMethod("getAttachment", Player.class);
            this.getBackpack = attachment.getMethod("getBackpack");
            this.equipBackpack = attachment.getMethod("equipBackpack", ItemStack.class);
            this.remove = attachment.getMethod("remove");
            this.backpackItem = Class.forName("com.tiviacz.travelersbackpack.items.TravelersBackpackItem");
        }

        @Nullable
        Object attachment(Player player) throws ReflectiveOperationException {
            // The lookup method is static, so the receiver is null; an empty Optional becomes
            // null, which callers treat as "no backpack slot".
            return ((Optional<?>) getAttachment.invoke(null, player)).orElse(null);
        }

        boolean isBackpack(ItemStack stack) {
            // Matches subclasses too, because this is an isInstance check on the item.
            return backpackItem.isInstance(stack.getItem());
        }
    }
}
