package com.galtaria.inventorybackups.index;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * One clause of an item search.
 *
 * <p>The syntax stays close to plain text:
 *
 * <ul>
 *   <li>{@code minecraft:shulker_box} matches the item id.
 *   <li>{@code name:my cool sword} matches the custom name, ignoring case.
 *   <li>{@code ench:minecraft:mending} matches an enchantment, including on books.
 *   <li>{@code #9f7a...} matches an exact item fingerprint.
 * </ul>
 */
public record SearchQuery(Kind kind, String value) {

  public enum Kind {
    /** An item id. */
    ITEM,
    /** A custom name. */
    NAME,
    /** An enchantment id. */
    ENCHANTMENT,
    /** An exact fingerprint in hex. */
    FINGERPRINT
  }

  /** Parses a single clause, or null when it is not a valid query. */
  public static @Nullable SearchQuery parse(String text) {
    String trimmed = text.trim();
    if (trimmed.isEmpty() || trimmed.length() > MAX_LENGTH) {
      return null;
    }
    // The whole clause is lowercased. Prefixes thus ignore case, and names compare with the
    // index's lowercase names.
    String lower = trimmed.toLowerCase(Locale.ROOT);
    if (lower.startsWith("name:")) {
      String name = lower.substring(5).trim();
      return name.isEmpty() ? null : new SearchQuery(Kind.NAME, name);
    }
    if (lower.startsWith("ench:")) {
      // ResourceLocation parsing fills in the default namespace, so "ench:mending" becomes
      // "minecraft:mending".
      ResourceLocation id = ResourceLocation.tryParse(lower.substring(5).trim());
      return id == null ? null : new SearchQuery(Kind.ENCHANTMENT, id.toString());
    }
    if (lower.startsWith("#")) {
      return fingerprint(lower.substring(1));
    }
    // Any other text is taken as an item id, with the same namespace defaulting.
    ResourceLocation id = ResourceLocation.tryParse(lower);
    return id == null ? null : new SearchQuery(Kind.ITEM, id.toString());
  }

  /** A fingerprint clause, or null for non-hex input. */
  public static @Nullable SearchQuery fingerprint(String hex) {
    try {
      // Up to 16 hex digits are accepted. Re-formatting drops leading zeros, so "#00ff" becomes
      // "ff" to match index keys.
      return new SearchQuery(Kind.FINGERPRINT, Long.toHexString(Long.parseUnsignedLong(hex.trim(), 16)));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** The text form of the clause. */
  public String text() {
    return switch (kind) {
      case ITEM -> value;
      case NAME -> "name:" + value;
      case ENCHANTMENT -> "ench:" + value;
      case FINGERPRINT -> "#" + value;
    };
  }

  public static final int MAX_LENGTH = 128;
}
