/*
 * Maps the Accessories containers of a player to slot keys of the form type/index, and
 * cosmetic/type/index for each container's cosmetic half, reading and writing stacks through
 * methods looked up by reflection. read walks every container in the player's capability map. get
 * and set first resolve one key to a Target through target, and set then calls markChanged on the
 * owning container. The reflective handles are built once on first use and cached in api. A
 * missing class or method reaches the caller as a ReflectiveOperationException, which ModSlots
 * catches before marking the provider broken.
 */
package com.galtaria.inventorybackups.compat;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Accessories, through its container API, reached by reflection. Cosmetic accessories are
 * read and written alongside the normal ones, under a separate prefix.
 */
final class AccessoriesSlots implements SlotProvider {
    /**
     * The prefix is stripped in target before the key is parsed, so cosmetic/ring/0 resolves to
     * type ring, index 0, in the cosmetic container rather than to a type named cosmetic/ring.
     */
    private static final String COSMETIC = "cosmetic/";

    /**
     * Null until the first api() call, so the Accessories classes are only loaded once this
     * provider is actually used.
     */
    @Nullable
    private Api api;

    @Override public String id() { return "accessories"; }

    @Override
    public boolean available() { return ModList.get().isLoaded("accessories"); }

    @Override
    public void read(Player player, BiConsumer<String, ItemStack> slots) throws ReflectiveOperationException {
        Api api = api();
        for (var entry : api.containers(player).entrySet()) {
            String type = (String) entry.getKey();
            // Each container yields two runs of entries, normal then cosmetic; readContainer skips
            // either one when it is null.
            readContainer((Container) api.getAccessories.invoke(entry.getValue()), type, slots);
            readContainer((Container) api.getCosmeticAccessories.invoke(entry.getValue()), COSMETIC + type, slots);
        }
    }

    /**
     * Emits one entry per index, empty stacks included, so the keys cover every slot; a ring
     * container of size 2 gives ring/0 and ring/1.
     */
    private static void readContainer(@Nullable Container container, String type, BiConsumer<String, ItemStack> slots) {
        if (container == null) return;
        for (int i = 0; i < container.getContainerSize(); ++i) {
            slots.accept(type + "/" + i, container.getItem(i));
        }
    }

    @Override
    public ItemStack get(Player player, String slot) throws ReflectiveOperationException {
        Target target = target(player, slot);
        // An unresolvable key reads as an empty stack, never null.
        return target == null ? ItemStack.EMPTY : target.container().getItem(target.index());
    }

    @Override
    public boolean set(Player player, String slot, ItemStack stack) throws ReflectiveOperationException {
        Target target = target(player, slot);
        if (target == null) return false;

        target.container().setItem(target.index(), stack);
        // Tell Accessories the container changed.
        api().markChanged.invoke(target.owner());
        return true;
    }

    /**
     * owner is the AccessoriesContainer that markChanged is called on; container is its normal or
     * cosmetic Container, chosen by the key's prefix.
     */
    private record Target(Object owner, Container container, int index) {}

    @Nullable
    private Target target(Player player, String slot) throws ReflectiveOperationException {
        Api api = api();
        boolean cosmetic = slot.startsWith(COSMETIC);
        SlotProvider.IndexedSlot indexed = SlotProvider.indexed(cosmetic ? slot.substring(COSMETIC.length()) : slot);
        if (indexed == null) return null;

        // Only existing containers are looked up; a missing type gives no target.
        Object owner = api.containers(player).get(indexed.type());
        if (owner == null) return null;

        Container container = (Container) (cosmetic ? api.getCosmeticAccessories : api.getAccessories).invoke(owner);
        // Keys past the container's size give no target, so get returns EMPTY and set returns
        // false; with a ring container of size 2, ring/2 is rejected.
        if (container == null || indexed.index() >= container.getContainerSize()) return null;

        return new Target(owner, container, indexed.index());
    }

    /**
     * If the Api constructor throws, api stays null and the lookup is tried again on the next
     * call.
     */
    private Api api() throws ReflectiveOperationException {
        if (api == null) api = new Api();
        return api;
    }

    private static final class Api {
        final Method getOptionally, getContainers, getAccessories, getCosmeticAccessories, markChanged;

        Api() throws ReflectiveOperationException {
            Class<?> capability = Class.forName("io.wispforest.accessories.api.AccessoriesCapability");
            Class<?> container = Class.forName("io.wispforest.accessories.api.AccessoriesContainer");
            getOptionally = capability.getMethod("getOptionally", LivingEntity.class);
            getContainers = capability.getMethod("getContainers");
            getAccessories = container.getMethod("getAccessories");
            getCosmeticAccessories = container.getMethod("getCosmeticAccessories");
            markChanged = container.getMethod("markChanged");
        }

        /** Empty if the player has no Accessories capability. */
        Map<?, ?> containers(Player player) throws ReflectiveOperationException {
            // getOptionally is invoked with a null receiver, as a static method, and returns an
            // Optional.
            Optional<?> capability = (Optional<?>) getOptionally.invoke(null, player);
            // With no capability the map is empty, so read emits nothing and every target lookup
            // returns null.
            return capability.isEmpty() ? Map.of() : (Map<?, ?>) getContainers.invoke(capability.get());
        }
    }
}
