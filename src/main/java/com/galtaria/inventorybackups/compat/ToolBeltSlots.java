/*
 * Exposes the Tool Belt belt slot as a single key, belt. Each call fetches the player's attachment
 * afresh through the static BeltAttachment.get. read emits one entry when an attachment exists,
 * and get returns its contents. set writes through setContents, but only after canEquip approves a
 * non-empty stack. accepts asks canEquip and turns any reflective or runtime failure into false.
 * The reflective handles are built on first use and cached in api.
 */
package com.galtaria.inventorybackups.compat;

import java.lang.reflect.Method;
import java.util.function.BiConsumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Tool Belt's belt slot, reached by reflection through its BeltAttachment.
 */
final class ToolBeltSlots implements SlotProvider {
    /**
     * The whole key, with no index, so it is compared directly and never passed to indexed.
     */
    private static final String SLOT = "belt";

    @Nullable
    private Api api;

    @Override public String id() { return "toolbelt"; }

    @Override
    public boolean available() {
        return ModList.get().isLoaded("toolbelt");
    }

    @Override public void read(Player player, BiConsumer<String, ItemStack> slots)
            throws ReflectiveOperationException {
        Api api = api();
        Object attachment = api.attachment(player);
        if (attachment != null) {
            // The contents are emitted as they are, empty stacks included; a missing attachment
            // emits nothing.
            slots.accept(SLOT, (ItemStack) api.getContents.invoke(attachment));
        }
    }

    @Override public ItemStack get(Player player, String slot) throws ReflectiveOperationException {
        Api api = api();
        // Any key other than belt is treated like a missing attachment and reads as EMPTY.
        Object attachment = SLOT.equals(slot) ? api.attachment(player) : null;
        return attachment == null ? ItemStack.EMPTY : (ItemStack) api.getContents.invoke(attachment);
    }

    @Override public boolean set(Player player, String slot, ItemStack stack) throws ReflectiveOperationException {
        Api api = api();
        Object attachment = SLOT.equals(slot) ? api.attachment(player) : null;
        // An empty stack clears the belt without asking canEquip.
        if (attachment == null || (!stack.isEmpty() && !(boolean) api.canEquip.invoke(attachment, stack))) {
            return false;
        }
        // setContents is invoked on the attachment object itself, not statically.
        api.setContents.invoke(attachment, stack);
        return true;
    }

    /**
     * Ignores the slot key and, unlike set, asks canEquip even for an empty stack.
     */
    @Override public boolean accepts(Player player, String slot, ItemStack stack) {
        try {
            Api api = api();
            Object attachment = api.attachment(player);
            return attachment != null && (boolean) api.canEquip.invoke(attachment, stack);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    private Api api() throws ReflectiveOperationException {
        if (api == null) api = new Api();
        return api;
    }

    private static final class Api {
        final Method get, getContents, setContents, canEquip;

        Api() throws ReflectiveOperationException {
            Class<?> attachment = Class.forName("dev.gigaherz.toolbelt.slot.BeltAttachment");
            get = attachment.getMethod("get", LivingEntity.class);
            getContents = attachment.getMethod("getContents");
            setContents = attachment.getMethod("setContents", ItemStack.class);
            canEquip = attachment.getMethod("canEquip", ItemStack.class);
        }

        @Nullable
        Object attachment(Player player) throws ReflectiveOperationException {
            // Invoked with a null receiver as a static lookup; the result may be null, and each
            // caller checks for that.
            return get.invoke(null, player);
        }
    }
}
