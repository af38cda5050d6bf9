package com.galtaria.inventorybackups.compat;

import com.galtaria.inventorybackups.InventoryBackups;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The registry of modded slot sets. New providers are registered with {@link #addProvider}.
 */
public final class ModSlots {
    /**
     * Copy-on-write; it is changed and iterated only under the class lock, as active() is. The list
     * order sets the order of read's keys.
     */
    private static final List<SlotProvider> PROVIDERS = new CopyOnWriteArrayList<>(List.of(
        new CuriosSlots(), new AccessoriesSlots(), new CosmeticArmorSlots(),
        new TravelersBackpackSlots(), new ToolBeltSlots(), new BackpackedSlots()
    ));

    /** Ids of providers that have failed; they are not used again until the next start. */
    private static final Set<String> BROKEN = ConcurrentHashMap.newKeySet();

    /**
     * Cached list of usable providers; null means rebuild on the next call.
     */
    @Nullable
    private static List<SlotProvider> active;

    private ModSlots() {}

    public static synchronized void addProvider(SlotProvider provider) {
        PROVIDERS.add(provider);
        // Drops the cache so the next call rechecks availability.
        active = null;
    }

    public static synchronized void removeProvider(SlotProvider provider) {
        PROVIDERS.remove(provider);
        active = null;
    }

    public static boolean any() {
        return !active().isEmpty();
    }

    public static List<String> installed() {
        return active().stream().map(SlotProvider::id).toList();
    }

    /**
     * The slots of every active provider, keyed as provider id, colon, slot. A provider
     * that fails is marked broken and its slots are skipped.
     */
    public static Map<String, ItemStack> read(Player player) {
        // Insertion order keeps provider order, then each provider's own slot order.
        Map<String, ItemStack> slots = new LinkedHashMap<>();
        for (SlotProvider provider : active()) {
            String prefix = provider.id() + ":";
            try {
                // Entries a provider added before throwing stay in the map.
                provider.read(player, (slot, stack) -> slots.put(prefix + slot, stack));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                fail(provider, error);
            }
        }
        return slots;
    }

    public static ItemStack get(Player player, String key) {
        SlotProvider provider = provider(key);
        if (provider != null) {
            try {
                return provider.get(player, local(key));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                fail(provider, error);
            }
        }
        return ItemStack.EMPTY;
    }

    public static boolean set(Player player, String key, ItemStack stack) {
        SlotProvider provider = provider(key);
        if (provider != null) {
            try {
                return provider.set(player, local(key), stack);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                fail(provider, error);
            }
        }
        return false;
    }

    public static boolean accepts(Player player, String key, ItemStack stack) {
        SlotProvider provider = provider(key);
        // Provider exceptions are not caught here; providers turn their own failures into false.
        return provider != null && provider.accepts(player, local(key), stack);
    }

    /** Curios slot keys in the order given by {@link CuriosSlots#legacyOrder}. */
    public static List<String> legacyCurioKeys(Player player) {
        List<String> keys = new ArrayList<>();
        for (SlotProvider provider : active()) {
            if (provider instanceof CuriosSlots curios) {
                try {
                    curios.legacyOrder(player)
                        .forEach(slot -> keys.add(curios.id() + ":" + slot));
                } catch (ReflectiveOperationException | RuntimeException | LinkageError error) {
                    fail(provider, error);
                }
            }
        }
        return keys;
    }

    /** The provider id of a key; a key without a colon is returned whole. */
    public static String providerOf(String key) {
        int colon = key.indexOf(':');
        // "curios:T/0" gives "curios".
        return colon < 0 ? key : key.substring(0, colon);
    }

    private static String local(String key) {
        // A key without a colon gives indexOf -1, so the whole key is returned.
        return key.substring(key.indexOf(':') + 1);
    }

    @Nullable
    private static SlotProvider provider(String key) {
        String id = providerOf(key);
        for (SlotProvider provider : active()) {
            // With duplicate ids, the first in registration order wins.
            if (provider.id().equals(id)) return provider;
        }
        return null;
    }

    private static synchronized List<SlotProvider> active() {
        List<SlotProvider> list = active;
        // Synchronized with the resets, so a list built from the old providers cannot overwrite
        // one.
        if (list == null) {
            List<SlotProvider> built = new ArrayList<>();
            for (SlotProvider provider : PROVIDERS) {
                if (!BROKEN.contains(provider.id()) && available(provider)) {
                    built.add(provider);
                }
            }
            // Immutable, so callers cannot change the cached list.
            list = List.copyOf(built);
            active = list;
        }
        return list;
    }

    private static boolean available(SlotProvider provider) {
        try {
            return provider.available();
        } catch (RuntimeException | LinkageError error) {
            // A provider that cannot answer is left out.
            InventoryBackups.LOGGER.error("Could not check the {} slots", provider.id(), error);
            return false;
        }
    }

    private static synchronized void fail(SlotProvider provider, Throwable error) {
        // Logs only the first failure of each id.
        if (BROKEN.add(provider.id())) {
            InventoryBackups.LOGGER.error(
                "Could not access the {} slots; they are not backed up until the next start."
                    + " Please report this with the version of that mod", provider.id(), error);
        }
        // Always reset, so the next active() drops the broken provider.
        active = null;
    }
}
