/*
 * Keeps, for each item key, a map from player to Presence that records when and how many of that
 * item the player held, plus one sample item tag. BackupStore calls appended with the inventory
 * frames before and after each entry; update sums both frames per key and feeds the difference to
 * each player's Presence. Shared state is the key map, a hash-to-keys LRU cache, a dirty flag and
 * the watermark. On startup loadOrRebuild either trusts the saved file or replays every stored
 * timeline through the same update path, and appends, closing and prune all mark the index dirty
 * for save.
 */
package com.galtaria.inventorybackups.index;

import com.galtaria.inventorybackups.InventoryBackups;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.DayLog;
import com.galtaria.inventorybackups.storage.Entry;
import com.galtaria.inventorybackups.storage.LogFile;
import com.galtaria.inventorybackups.storage.StackRef;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongFunction;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * The item index: for every item key the players whose timeline contained it, with presence
 * ranges, counts and a sample item.
 *
 * <p>Keys are {@code i:<item-id>} and, for items with distinctive components, {@code
 * f:<fingerprint>}.
 *
 * <p>The index is updated on every append and saved at most every few minutes. If the persisted
 * watermark trails any player's last entry, the index is rebuilt from the timelines.
 */
public final class ItemIndex implements BackupStore.Listener {
  /**
   * A saved file with any other version is ignored and the index is rebuilt.
   */
  private static final int VERSION = 1;
  private static final int CACHED_HASHES = 65_536;
  /**
   * Five minutes, 300,000 ms, between periodic saves from appended.
   */
  private static final long SAVE_INTERVAL = 5L * 60_000L;

  private final Path file;
  private final HolderLookup.Provider registries;
  private final Map<String, KeyEntry> keys = new HashMap<>();
  /** Recently seen stack hashes to their index keys, to avoid re-deriving keys per entry. */
  private final Long2ObjectLinkedOpenHashMap<ItemKeys> hashKeys = new Long2ObjectLinkedOpenHashMap<>();

  private boolean dirty;
  /**
   * Starting at construction time means the first periodic save waits a full interval.
   */
  private long lastSave = System.currentTimeMillis();
  /** The newest entry time incorporated into the index. */
  private long watermark;

  public ItemIndex(Path file, HolderLookup.Provider registries) {
    this.file = file;
    this.registries = registries;
  }

  // Loading, indexing and saving

  /**
   * Loads the persisted index if it is present and covers the stores, otherwise rebuilds it from
   * the timelines.
   */
  public void loadOrRebuild(BackupStore store) {
    boolean loaded = load();
    // allMatch is true for an empty player list, so a loaded index with no stored players counts
    // as covered.
    boolean covered = loaded
        && store.playerInfos().stream().allMatch(info -> info.lastEntry() <= watermark);
    if (covered) {
      return;
    }
    long start = System.currentTimeMillis();
    rebuild(store);
    // rebuild leaves the index dirty, so this save always writes the file.
    save();
    InventoryBackups.LOGGER.info(
        "Rebuilt the item index from the stored timelines: {} keys in {} ms",
        keys.size(),
        System.currentTimeMillis() - start);
  }

  @Override
  public void appended(
      UUID player,
      String name,
      Entry entry,
      Int2ObjectMap<StackRef> before,
      Int2ObjectMap<StackRef> after,
      LongFunction<CompoundTag> items) {
    update(player, entry.time(), before, after, items);
    // Taking the maximum keeps an older entry from moving the watermark backwards.
    watermark = Math.max(watermark, entry.time());
    // Between periodic saves, changes stay in memory until closing or an explicit save.
    if (dirty && System.currentTimeMillis() - lastSave > SAVE_INTERVAL) {
      save();
    }
  }

  @Override
  public void closing() {
    save();
  }

  // Queries

  /** Every indexed key. */
  public Collection<KeyEntry> keys() {
    return keys.values();
  }

  /** The entry for an exact key, or null. */
  @Nullable
  public KeyEntry get(String key) {
    return keys.get(key);
  }

  /** Every item id present in the index. */
  public Set<String> itemIds() {
    Set<String> ids = new HashSet<>();
    for (KeyEntry entry : keys.values()) {
      ids.add(entry.itemId());
    }
    return ids;
  }

  /** Removes holders and keys whose entire history is before the cutoff. */
  public void prune(long cutoffTime) {
    keys.values()
        .removeIf(
            entry -> {
              // Removing through the values views deletes players from a key, and then empty keys
              // from the index.
              entry.holders.values().removeIf(presence -> !presence.prune(cutoffTime));
              return entry.holders.isEmpty();
            });
    // Marked dirty even when nothing was removed.
    dirty = true;
  }

  // Update

  private void update(
      UUID player,
      long time,
      Int2ObjectMap<StackRef> before,
      Int2ObjectMap<StackRef> after,
      LongFunction<CompoundTag> items) {
    // Both frames share one created map, so a key new to the index gets a single KeyEntry even if
    // it appears in both frames.
    Map<String, KeyEntry> created = new HashMap<>();
    Object2IntMap<String> countsBefore = counts(before, items, created);
    Object2IntMap<String> countsAfter = counts(after, items, created);
    Set<String> touched = new HashSet<>(countsBefore.keySet());
    touched.addAll(countsAfter.keySet());
    for (String key : touched) {
      // A key missing from one frame reads as 0, for example before 10 and after 0 when a player
      // drops every stone, which closes that player's open range.
      int inBefore = countsBefore.getInt(key);
      int inAfter = countsAfter.getInt(key);
      KeyEntry entry = keys.get(key);
      if (entry == null) {
        entry = created.get(key);
        if (entry == null) {
          continue;
        }
        // A new key joins the index only here, once it has been counted.
        keys.put(key, entry);
      }
      // Players get a Presence the first time any of their frames contains the key.
      Presence presence = entry.holders.computeIfAbsent(player, id -> new Presence());
      presence.update(time, inBefore, inAfter);
      dirty = true;
    }
  }

  /**
   * Sums a frame's stacks into counts per key. Keys not yet in the index are created into {@code
   * created}; the caller registers them.
   */
  private Object2IntMap<String> counts(
      Int2ObjectMap<StackRef> frame, LongFunction<CompoundTag> items, Map<String, KeyEntry> created) {
    Object2IntMap<String> counts = new Object2IntOpenHashMap<>();
    for (StackRef ref : frame.values()) {
      ItemKeys itemKeys = keysOf(ref.hash(), items);
      // Hashes the lookup cannot resolve are skipped and add to no count.
      if (itemKeys == null) {
        continue;
      }
      // A stack counts toward its item key and, if it has one, its fingerprint key; an enchanted
      // sword and a plain sword give the item key 2 and the fingerprint key 1.
      counts.mergeInt(itemKeys.itemKey(), ref.count(), Integer::sum);
      ensure(itemKeys.itemKey(), itemKeys, ref.hash(), items, created);
      String fingerprint = itemKeys.fingerprintKey();
      if (fingerprint != null) {
        counts.mergeInt(fingerprint, ref.count(), Integer::sum);
        ensure(fingerprint, itemKeys, ref.hash(), items, created);
      }
    }
    return counts;
  }

  private void ensure(
      String key,
      ItemKeys itemKeys,
      long hash,
      LongFunction<CompoundTag> items,
      Map<String, KeyEntry> created) {
    // Existing keys keep the sample and details from when they were first seen.
    if (keys.containsKey(key) || created.containsKey(key)) {
      return;
    }
    boolean fingerprint = key.startsWith(ItemKeys.FINGERPRINT_PREFIX);
    CompoundTag tag = items.apply(hash);
    // Only fingerprint keys carry a name and enchantments; item keys get null and an empty list.
    KeyEntry entry = new KeyEntry(
        key,
        itemKeys.itemId(),
        fingerprint ? itemKeys.name() : null,
        fingerprint ? itemKeys.enchantments() : List.of(),
        tag == null ? null : tag.copy());
    created.put(key, entry);
  }

  /** The keys of a stack hash, with an LRU cache. */
  private @Nullable ItemKeys keysOf(long hash, LongFunction<CompoundTag> items) {
    // A hit moves the hash to the most-recent end of the LRU order.
    ItemKeys cached = hashKeys.getAndMoveToLast(hash);
    if (cached != null) {
      return cached;
    }
    CompoundTag stack = items.apply(hash);
    if (stack == null) {
      // Unresolved hashes are not cached, so a later lookup can still succeed.
      return null;
    }
    ItemKeys computed = ItemKeys.of(stack, registries);
    hashKeys.putAndMoveToLast(hash, computed);
    if (hashKeys.size() > CACHED_HASHES) {
      // Past 65,536 hashes, the least recently used one is evicted.
      hashKeys.removeFirst();
    }
    return computed;
  }

  // Rebuild

  /** Rebuilds the index from scratch by replaying every timeline in full. */
  private void rebuild(BackupStore store) {
    keys.clear();
    watermark = 0;
    for (UUID player : store.storedPlayers()) {
      // A fresh state for every player so the first entry diffs against empty.
      Int2ObjectMap<StackRef> state = new Int2ObjectOpenHashMap<>();
      // Tags build up across all of a player's days, so hashes pooled in an earlier day's log
      // still resolve later.
      Long2ObjectMap<CompoundTag> tags = new Long2ObjectOpenHashMap<>();
      for (LocalDate day : store.days(player)) {
        DayLog log = store.day(player, day).orElse(null);
        if (log == null) {
          continue;
        }
        for (Entry entry : log.entries()) {
          // The entry is applied to a copy, so state still holds the previous frame for the diff.
          Int2ObjectMap<StackRef> next = new Int2ObjectOpenHashMap<>(state);
          log.apply(next, entry);
          for (StackRef ref : next.values()) {
            int index = log.indexOf(ref.hash());
            if (index >= 0) {
              tags.put(ref.hash(), log.poolTag(index));
            }
          }
          // Replaying goes through the same update as live appends, so rebuilt presence matches
          // what appends would have recorded.
          update(player, entry.time(), state, next, tags::get);
          watermark = Math.max(watermark, entry.time());
          // State carries over between days, so each day's first entry diffs against the previous
          // day's last frame.
          state = next;
        }
      }
    }
    dirty = true;
  }

  // Persistence

  private boolean load() {
    if (!Files.isRegularFile(file)) {
      return false;
    }
    try {
      CompoundTag root = LogFile.readCompound(file);
      // Keys are cleared only after the version check passes, so an outdated file leaves memory
      // untouched.
      if (root.getInt("v") != VERSION) {
        return false;
      }
      keys.clear();
      watermark = root.getLong("t");
      for (Tag tag : root.getList("k", Tag.TAG_COMPOUND)) {
        CompoundTag key = (CompoundTag) tag;
        List<String> enchantments = new ArrayList<>();
        for (Tag id : key.getList("e", Tag.TAG_STRING)) {
          enchantments.add(id.getAsString());
        }
        KeyEntry entry = new KeyEntry(
            key.getString("k"),
            key.getString("i"),
            key.contains("n") ? key.getString("n") : null,
            List.copyOf(enchantments),
            key.contains("s") ? key.getCompound("s") : null);
        for (Tag holder : key.getList("h", Tag.TAG_COMPOUND)) {
          CompoundTag value = (CompoundTag) holder;
          entry.holders.put(value.getUUID("u"), Presence.load(value));
        }
        keys.put(entry.key(), entry);
      }
      return true;
    } catch (IOException | RuntimeException e) {
      InventoryBackups.LOGGER.warn("Could not read the item index {}, rebuilding it", file, e);
      return false;
    }
  }

  public void save() {
    // Clean indexes are not rewritten.
    if (!dirty) {
      return;
    }
    ListTag list = new ListTag();
    for (KeyEntry entry : keys.values()) {
      CompoundTag key = new CompoundTag();
      key.putString("k", entry.key());
      key.putString("i", entry.itemId());
      // Name, enchantments and sample are written only when present, and load treats a missing tag
      // as null or empty.
      if (entry.name() != null) {
        key.putString("n", entry.name());
      }
      if (!entry.enchantments().isEmpty()) {
        ListTag enchantments = new ListTag();
        entry.enchantments().forEach(id -> enchantments.add(StringTag.valueOf(id)));
        key.put("e", enchantments);
      }
      if (entry.sample() != null) {
        key.put("s", entry.sample());
      }
      ListTag holders = new ListTag();
      entry.holders()
          .forEach(
              (uuid, presence) -> {
                CompoundTag value = presence.save();
                value.putUUID("u", uuid);
                holders.add(value);
              });
      key.put("h", holders);
      list.add(key);
    }
    CompoundTag root = new CompoundTag();
    root.putInt("v", VERSION);
    root.putLong("t", watermark);
    root.put("k", list);
    try {
      LogFile.writeCompound(file, root);
      // On a write failure dirty and lastSave stay unchanged, so the next append past the interval
      // tries again.
      dirty = false;
      lastSave = System.currentTimeMillis();
    } catch (IOException e) {
      InventoryBackups.LOGGER.error("Could not save the item index {}", file, e);
    }
  }

  // The index entry

  /** The index entry of one item key. */
  public static final class KeyEntry {
    private final String key;
    private final String itemId;
    @Nullable private final String name;
    private final List<String> enchantments;
    @Nullable private final CompoundTag sample;
    /**
     * The mutable holder map is handed out as-is by holders() and is changed in place by update,
     * prune and load.
     */
    private final Map<UUID, Presence> holders = new HashMap<>();

    KeyEntry(
        String key,
        String itemId,
        @Nullable String name,
        List<String> enchantments,
        @Nullable CompoundTag sample) {
      this.key = key;
      this.itemId = itemId;
      this.name = name;
      this.enchantments = enchantments;
      this.sample = sample;
    }

    public String key() {
      return key;
    }

    public String itemId() {
      return itemId;
    }

    /** The lowercase custom name, for fingerprint keys. */
    @Nullable
    public String name() {
      return name;
    }

    /** The enchantment ids, for fingerprint keys. */
    public List<String> enchantments() {
      return enchantments;
    }

    /** An example of the item. */
    @Nullable
    public CompoundTag sample() {
      return sample;
    }

    public boolean isFingerprint() {
      return key.startsWith(ItemKeys.FINGERPRINT_PREFIX);
    }

    public Map<UUID, Presence> holders() {
      return holders;
    }
  }

}
