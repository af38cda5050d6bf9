package com.galtaria.inventorybackups.index;

import com.galtaria.inventorybackups.storage.NbtHash;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The keys a stack is indexed under: the damage-agnostic item id and, when the stack carries
 * distinctive components, an exact fingerprint over them.
 *
 * <p>The item key lets search cross damage values. The fingerprint makes enchanted and named items
 * findable individually. Damage and repair cost are excluded so that the same item keeps a stable
 * fingerprint across wear.
 */
public record ItemKeys(
    String itemId, long fingerprint, @Nullable String name, List<String> enchantments) {

  /** Components excluded from the fingerprint because they change without the item changing. */
  private static final Set<String> IGNORED =
      Set.of("minecraft:damage", "minecraft:repair_cost");

  public static final String ITEM_PREFIX = "i:";
  public static final String FINGERPRINT_PREFIX = "f:";

  /** Derives the keys for an item tag. */
  public static ItemKeys of(CompoundTag item, HolderLookup.Provider registries) {
    String id = item.getString("id");
    CompoundTag components = item.getCompound("components");
    // The fingerprint covers the item id and the distinctive components.
    CompoundTag distinctive = new CompoundTag();
    for (String key : components.getAllKeys()) {
      if (!IGNORED.contains(key)) {
        distinctive.put(key, components.get(key));
      }
    }
    // A fingerprint of 0 means the stack has no distinctive components and gets no fingerprint
    // key.
    long fingerprint = 0L;
    if (!distinctive.isEmpty()) {
      CompoundTag identity = new CompoundTag();
      identity.putString("id", id);
      identity.put("components", distinctive);
      fingerprint = NbtHash.hash(identity);
      // Zero means no fingerprint.
      if (fingerprint == 0) {
        // A real hash of 0 becomes 1, so it still gets a key. It then shares that key with a hash
        // of 1.
        fingerprint = 1;
      }
    }
    List<String> enchantments = new ArrayList<>();
    enchantments(components.getCompound("minecraft:enchantments"), enchantments);
    // Stored enchantments (on books) are merged in. Order is kept and duplicates are dropped.
    enchantments(components.getCompound("minecraft:stored_enchantments"), enchantments);
    return new ItemKeys(id, fingerprint, name(components, registries), List.copyOf(enchantments));
  }

  /** The damage-agnostic item key. */
  public String itemKey() {
    return ITEM_PREFIX + itemId;
  }

  /** The exact fingerprint key, or null for stacks without distinctive components. */
  @Nullable
  public String fingerprintKey() {
    return fingerprint == 0 ? null : fingerprintKey(fingerprint);
  }

  /** Formats a fingerprint as a key. */
  public static String fingerprintKey(long fingerprint) {
    // Hex without leading zeros, the same form SearchQuery.fingerprint produces, so the two
    // compare as equal strings.
    return FINGERPRINT_PREFIX + Long.toHexString(fingerprint);
  }

  /** The custom name the item carries, flattened to lowercase text. */
  @Nullable
  private static String name(CompoundTag components, HolderLookup.Provider registries) {
    // Only a string-typed custom name is read; any other form yields no name.
    if (!components.contains("minecraft:custom_name", Tag.TAG_STRING)) {
      return null;
    }
    String json = components.getString("minecraft:custom_name");
    try {
      Component name = Component.Serializer.fromJson(json, registries);
      return name == null ? json.toLowerCase(Locale.ROOT) : name.getString().toLowerCase(Locale.ROOT);
    } catch (RuntimeException e) {
      // A name that fails to parse is matched by its lowercased raw JSON.
      return json.toLowerCase(Locale.ROOT);
    }
  }

  /** The enchantment ids an {@code ItemEnchantments}-shaped tag carries. */
  private static void enchantments(CompoundTag enchantments, List<String> into) {
    // Either { levels: { id: level } } or the map directly.
    CompoundTag levels = enchantments.contains("levels", Tag.TAG_COMPOUND)
        ? enchantments.getCompound("levels")
        : enchantments;
    for (String key : levels.getAllKeys()) {
      // Only entries with numeric levels count.
      if (levels.contains(key, Tag.TAG_ANY_NUMERIC) && !into.contains(key)) {
        into.add(key);
      }
    }
  }

  @Nullable
  public String name() {
    return name;
  }
}
