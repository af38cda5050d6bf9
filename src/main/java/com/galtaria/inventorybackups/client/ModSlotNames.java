/*
 * Maps mod slot numbers to display names, group labels and a sort order. Keys from state responses
 * fill a shared map. parse splits each key into provider, type, cosmetic flag and index, and name,
 * group and the ORDER comparator all work from that split. Curio slots are recognised by number
 * alone and sort first. Slots without a parsable key sort last and get unknown labels.
 */
package com.galtaria.inventorybackups.client;

import com.galtaria.inventorybackups.backup.Slots;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntComparator;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.Nullable;

/**
 * Pretty names and ordering for mod slots, built from the slot keys the server sends
 * (provider:type/index, with an optional cosmetic/ mark) and resolved from the language
 * files at render time. Keys arrive with every state response; curio slots need no key.
 */
public final class ModSlotNames {

    /** Display order of the provider groups. */
    private static final List<String> PROVIDER_ORDER = List.of(
            "curios", "accessories", "cosmeticarmor", "travelersbackpack", "toolbelt", "backpacked");

    private static final String COSMETIC = "cosmetic/";

    /**
     * Slot number to raw key. remember adds or overwrites entries and only forget removes them, so
     * keys from earlier responses stay usable.
     */
    private static final Int2ObjectMap<String> KEYS = new Int2ObjectOpenHashMap<>();

    /**
     * Curio slots come first, by number. Keyed slots follow, by provider rank, provider, type,
     * non-cosmetic before cosmetic, then index. Unparsed slots come last. A curios key sorts
     * before an accessories key, and unlisted providers sort after all listed ones, alphabetically
     * among themselves.
     */
    public static final IntComparator ORDER = (a, b) -> {
        boolean legacyA = Slots.isCurio(a);
        boolean legacyB = Slots.isCurio(b);
        if (legacyA || legacyB) {
            return legacyA && legacyB ? Integer.compare(a, b) : legacyA ? -1 : 1;
        }
        Parsed pa = parse(KEYS.get(a));
        Parsed pb = parse(KEYS.get(b));
        if (pa == null || pb == null) {
            // If both keys fail to parse, both are null and the slot numbers decide. If only one
            // fails, it goes after the other.
            return pa == pb ? Integer.compare(a, b) : (pa == null ? 1 : -1);
        }
        int c = Integer.compare(pa.providerRank(), pb.providerRank());
        if (c == 0) c = pa.provider().compareTo(pb.provider());
        if (c == 0) c = pa.type().compareTo(pb.type());
        if (c == 0) c = Boolean.compare(pa.cosmetic(), pb.cosmetic());
        return c != 0 ? c : Integer.compare(pa.index(), pb.index());
    };

    private ModSlotNames() {
    }

    public static void remember(Int2ObjectMap<String> keys) {
        KEYS.putAll(keys);
    }

    /** Fresh connection: the next state response rebuilds the keys. */
    public static void forget() {
        KEYS.clear();
    }

    public static Component name(int slot) {
        if (Slots.isCurio(slot)) {
            // Curio slots are numbered from 1 within the curio range, so the first curio slot
            // shows as 1.
            return Component.translatable("inventorybackups.ui.slot.curio", slot - Slots.CURIOS_START + 1);
        }
        Parsed parsed = parse(KEYS.get(slot));
        if (parsed == null) {
            return Component.translatable("inventorybackups.ui.slot.mod_unknown", slot);
        }
        // The provider label falls back to the raw provider id when the language files have no
        // entry.
        Component mod = Component.translatableWithFallback("inventorybackups.ui.mod." + parsed.provider(), parsed.provider());
        return Component.translatable("inventorybackups.ui.slot.mod", mod, slotName(parsed));
    }

    public static String group(int slot) {
        if (Slots.isCurio(slot)) {
            return "legacy";
        }
        Parsed parsed = parse(KEYS.get(slot));
        return parsed == null ? "unknown" : parsed.provider();
    }

    public static Component groupName(String group) {
        return switch (group) {
            case "legacy" -> Component.translatable("inventorybackups.ui.mod.legacy");
            case "unknown" -> Component.translatable("inventorybackups.ui.mod.unknown");
            default -> Component.translatableWithFallback("inventorybackups.ui.mod." + group, group);
        };
    }

    private static Component slotName(Parsed parsed) {
        int number = parsed.index() + 1;
        Component name = switch (parsed.provider()) {
            case "curios" -> Component.translatable("inventorybackups.ui.slot.indexed",
                    Component.translatableWithFallback("curios.identifier." + parsed.type(), pretty(parsed.type())), number);
            case "accessories" -> Component.translatable("inventorybackups.ui.slot.indexed",
                    Component.translatableWithFallback("accessories.slot." + parsed.type().replace(':', '.'), pretty(parsed.type())), number);
            // Cosmetic armor indices below the armor size get fixed armor piece names. Higher
            // indices are numbered by type.
            case "cosmeticarmor" -> parsed.index() < Slots.ARMOR_SIZE
                    ? Component.translatable("inventorybackups.ui.slot.armor." + parsed.index())
                    : Component.translatable("inventorybackups.ui.slot.indexed", pretty(parsed.type()), number);
            case "travelersbackpack" -> Component.translatable("inventorybackups.ui.slot.back");
            case "toolbelt" -> Component.translatable("inventorybackups.ui.slot.belt");
            case "backpacked" -> Component.translatable("inventorybackups.ui.slot.backpack", number);
            // An index of -1 means the key had no trailing number, so the type is shown without
            // one.
            default -> parsed.index() < 0
                    ? Component.literal(pretty(parsed.type()))
                    : Component.translatable("inventorybackups.ui.slot.indexed", pretty(parsed.type()), number);
        };
        return parsed.cosmetic() ? Component.translatable("inventorybackups.ui.slot.cosmetic", name) : name;
    }

    /** Readable fallback for slot types without a language key. */
    private static String pretty(String type) {
        // Drops everything up to the first colon and turns underscores into spaces, so
        // "mymod:ring_slot" gives "ring slot". If nothing is left, the type is used unchanged.
        String name = type.substring(type.indexOf(':') + 1).replace('_', ' ');
        return name.isEmpty() ? type : name.toLowerCase(Locale.ROOT);
    }

    private record Parsed(String provider, int providerRank, String type, boolean cosmetic, int index) {
    }

    /** Splits provider:id, an optional cosmetic/ mark and an optional trailing /index. */
    @Nullable
    private static Parsed parse(@Nullable String key) {
        if (key == null) {
            return null;
        }
        int colon = key.indexOf(':');
        // A key without a colon, or with an empty provider, cannot be parsed.
        if (colon <= 0) {
            return null;
        }
        String provider = key.substring(0, colon);
        String rest = key.substring(colon + 1);
        boolean cosmetic = rest.startsWith(COSMETIC);
        if (cosmetic) {
            rest = rest.substring(COSMETIC.length());
        }
        // Unlisted providers all share the rank just after the listed six, and ORDER then sorts
        // them by name.
        int rank = PROVIDER_ORDER.indexOf(provider);
        if (rank < 0) {
            rank = PROVIDER_ORDER.size();
        }
        // "curios:cosmetic/ring/2" gives provider curios, cosmetic true, type ring and index 2.
        // For "mymod:a/b" the tail fails to parse as a number, so the type stays "a/b" with index
        // -1. Requiring slash > 0 keeps a leading slash from being taken as the separator.
        int slash = rest.lastIndexOf('/');
        if (slash > 0) {
            try {
                return new Parsed(provider, rank, rest.substring(0, slash), cosmetic,
                        Integer.parseInt(rest.substring(slash + 1)));
            } catch (NumberFormatException ignored) {
                // Not an index after all: the slash is part of the id.
            }
        }
        return new Parsed(provider, rank, rest, cosmetic, -1);
    }
}
