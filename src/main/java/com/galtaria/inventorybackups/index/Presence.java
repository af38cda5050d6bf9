package com.galtaria.inventorybackups.index;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import net.minecraft.nbt.CompoundTag;

/**
 * One player's presence data for one item key.
 *
 * <p>{@code count} is the item's total count in the player's inventory at the last entry. The
 * {@code ranges} hold flattened inclusive {@code [start, end]} times; an open range ends at {@link
 * Long#MAX_VALUE}.
 */
public final class Presence {
  /** The most ranges kept per key. */
  private static final int MAX_RANGES = 32;

  private long first;
  private long last;
  private int count;
  private int max;
  private final LongArrayList ranges = new LongArrayList();

  /** When the key was first held, 0 if never. */
  public long first() {
    return first;
  }

  /** The most recent time the key was held or let go, 0 if never. */
  public long last() {
    return last;
  }

  /** The count at the most recent capture. */
  public int count() {
    return count;
  }

  /** The largest count ever recorded. */
  public int max() {
    return max;
  }

  /** Whether the key is still held at the most recent capture. */
  public boolean holdsNow() {
    return count > 0;
  }

  /** The flat [start, end] range array, with {@link Long#MAX_VALUE} standing for an open end. */
  public long[] ranges() {
    return ranges.toLongArray();
  }

  /** Whether the player held the key at this time. */
  public boolean heldAt(long time) {
    for (int i = 0; i < ranges.size(); i += 2) {
      // Both ends are inclusive. An open range (end Long.MAX_VALUE) covers every later time.
      if (ranges.getLong(i) <= time && time <= ranges.getLong(i + 1)) {
        return true;
      }
    }
    return false;
  }

  /** Records the key's presence at a capture and opens or closes ranges accordingly. */
  void update(long time, int before, int after) {
    if (after > 0) {
      // 0 stands for "never held", so a capture at time 0 would not be kept as first.
      if (first == 0) {
        first = time;
      }
      last = time;
      max = Math.max(max, after);
      // A held key extends the open range only if it was held before and the last range is still
      // open. Otherwise a new range starts.
      boolean open = before > 0 && !ranges.isEmpty() && ranges.getLong(ranges.size() - 1) == Long.MAX_VALUE;
      if (!open) {
        ranges.add(time);
        ranges.add(Long.MAX_VALUE);
        if (ranges.size() > MAX_RANGES * 2) {
          // Merge the two oldest ranges into one.
          ranges.set(1, ranges.getLong(3));
          ranges.removeElements(2, 4);
        }
      }
    } else if (before > 0 && !ranges.isEmpty() && ranges.getLong(ranges.size() - 1) == Long.MAX_VALUE) {
      // The range closes at the capture where the key is gone, so that time still counts as held.
      ranges.set(ranges.size() - 1, time);
      last = time;
    }
    // count always follows the newest capture, whether or not a range changed.
    count = after;
  }

  /**
   * Drops history before the cutoff.
   *
   * @return {@code false} when the whole presence is gone and the key should be removed
   */
  boolean prune(long cutoffTime) {
    // Only ranges that ended before the cutoff go. An open range never does, since its end is
    // Long.MAX_VALUE.
    while (ranges.size() >= 2 && ranges.getLong(1) < cutoffTime) {
      ranges.removeElements(0, 2);
    }
    // first moves up to the earliest range left, never back.
    if (!ranges.isEmpty() && first < ranges.getLong(0)) {
      first = ranges.getLong(0);
    }
    // A presence still holding the key is kept even with no ranges.
    return !ranges.isEmpty() || count > 0;
  }

  CompoundTag save() {
    CompoundTag tag = new CompoundTag();
    tag.putLong("f", first);
    tag.putLong("l", last);
    tag.putInt("c", count);
    tag.putInt("m", max);
    tag.putLongArray("r", ranges.toLongArray());
    return tag;
  }

  static Presence load(CompoundTag tag) {
    Presence presence = new Presence();
    presence.first = tag.getLong("f");
    presence.last = tag.getLong("l");
    presence.count = tag.getInt("c");
    presence.max = tag.getInt("m");
    long[] ranges = tag.getLongArray("r");
    // A malformed range array is dropped rather than trusted.
    if (ranges.length % 2 == 0) {
      presence.ranges.addElements(0, ranges);
    }
    return presence;
  }
}
