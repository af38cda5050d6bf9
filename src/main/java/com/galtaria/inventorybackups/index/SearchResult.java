package com.galtaria.inventorybackups.index;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/** The answer to an item search: the matched item keys, their holders and the movement trail. */
public record SearchResult(
    SearchQuery query,
    List<MatchedItem> items,
    List<Holder> holders,
    List<TrailLink> trail,
    boolean truncated) {
  /** One indexed item key matching the query. */
  public record MatchedItem(
      String key, String itemId, @Nullable String name, @Nullable CompoundTag sample) {
    /** The hex fingerprint, or null for item-id keys. */
    public @Nullable String fingerprint() {
      // Only fingerprint keys carry a hex value; item-id keys give null.
      return key.startsWith(ItemKeys.FINGERPRINT_PREFIX)
          ? key.substring(ItemKeys.FINGERPRINT_PREFIX.length())
          : null;
    }

    /** The custom name, or null. */
    public @Nullable String name() {
      return name;
    }

    /** An example of the item, or null. */
    public @Nullable CompoundTag sample() {
      return sample;
    }
  }

  /** One player's presence for the query's keys. */
  public record Holder(
      UUID player,
      String name,
      int count,
      int max,
      long first,
      long last,
      long[] ranges) {
    /**
     * Mirrors Presence.holdsNow: held now means a positive count at the latest capture. Record
     * equality compares the ranges array by reference, not by content.
     */
    public boolean holdsNow() {
      return count > 0;
    }
  }

  /** One link of the items' movement trail. */
  public record TrailLink(
      long time,
      LinkKind kind,
      @Nullable UUID from,
      String fromName,
      UUID to,
      String toName,
      int count,
      String itemId,
      String dimension,
      BlockPos pos,
      @Nullable String container,
      @Nullable BlockPos containerPos,
      long gapMillis) {
    /** The player the items came from, or null. */
    public @Nullable UUID from() {
      // Null when the items came from no player.
      return from;
    }

    /** The container name, or null. */
    public @Nullable String container() {
      return container;
    }

    /** The container position, or null. */
    public @Nullable BlockPos containerPos() {
      // Null when the link has no container.
      return containerPos;
    }
  }

  /** How a trail link was established. */
  public enum LinkKind {
    DROP,
    DEATH_LOOT,
    CONTAINER,
    PROBABLE;

    /** Whether the link is exact rather than probable. */
    public boolean exact() {
      // Every kind except PROBABLE counts as exact, including any kind added later.
      return this != PROBABLE;
    }
  }
}
