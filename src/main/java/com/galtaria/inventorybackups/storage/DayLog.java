package com.galtaria.inventorybackups.storage;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

/**
 * The contents of a day file: its item pool and its entries.
 */
public final class DayLog
{
    private final LocalDate day;
    private int keyframeInterval;
    private final List<CompoundTag> poolTags = new ArrayList<>();
    private final LongArrayList poolHashes = new LongArrayList();
    private final Long2IntOpenHashMap hashIndex = new Long2IntOpenHashMap();
    private final List<Entry> entries = new ArrayList<>();

    public DayLog(LocalDate day, int keyframeInterval)
    {
        this.day = day;
        this.keyframeInterval = keyframeInterval;
        // -1 marks a missing hash for indexOf and addToPool.
        this.hashIndex.defaultReturnValue(-1);
    }

    public LocalDate day()
    {
        return day;
    }

    /**
     * The keyframe interval of this day.
     *
     * @return the number of entries between two keyframes
     */
    public int keyframeInterval()
    {
        return keyframeInterval;
    }

    void setKeyframeInterval(int keyframeInterval)
    {
        this.keyframeInterval = keyframeInterval;
    }

    public List<Entry> entries()
    {
        return entries;
    }

    public int poolSize()
    {
        return poolTags.size();
    }

    public CompoundTag poolTag(int index)
    {
        return poolTags.get(index);
    }

    public long poolHash(int index)
    {
        return poolHashes.getLong(index);
    }

    /**
     * @param hash a hash seen by this day
     * @return its position in the pool, or {@code -1}
     */
    public int indexOf(long hash)
    {
        return hashIndex.get(hash);
    }

    /**
     * Adds a tag to the pool if its hash is missing.
     *
     * @param hash the hash of the tag
     * @param tag  the tag
     * @return the position of the item
     */
    int addToPool(long hash, CompoundTag tag)
    {
        // A hash already present returns the existing position. The tag is not compared, so tags
        // with equal hashes share one pool slot.
        int index = hashIndex.get(hash);
        if (index >= 0)
            return index;

        index = poolTags.size();
        poolTags.add(tag);
        poolHashes.add(hash);
        hashIndex.put(hash, index);
        return index;
    }

    void addEntry(Entry entry)
    {
        entries.add(entry);
    }

    /**
     * @param time the wanted instant
     * @return the latest entry that happened at or before that instant, or
     * {@code -1} when the day starts after it
     */
    public int indexAtOrBefore(long time)
    {
        // A binary search that expects entries in ascending time. For times 10, 20, 20 and 30,
        // asking for 20 gives 2, the last equal entry, and asking for 5 gives -1.
        int low = 0;
        int high = entries.size() - 1;
        int found = -1;
        while (low <= high)
        {
            int middle = (low + high) >>> 1;
            if (entries.get(middle).time() <= time)
            {
                found = middle;
                low = middle + 1;
            }
            else
            {
                high = middle - 1;
            }
        }
        return found;
    }

    /**
     * Rebuilds the state of the inventory right after an entry, starting from
     * the nearest keyframe at or before it.
     *
     * @param index the position of the entry
     * @return a view of every non empty slot
     */
    public Int2ObjectMap<StackRef> stateAt(int index)
    {
        int start = index;
        // Walks back to the nearest keyframe. Entry 0 is the starting point even when it is not a
        // keyframe.
        while (start > 0 && !entries.get(start).keyframe())
            start--;

        var state = new Int2ObjectOpenHashMap<StackRef>();
        for (int i = start; i <= index; i++)
            apply(state, entries.get(i));
        return state;
    }

    /**
     * Applies the delta of an entry over a state.
     *
     * @param state the state to modify
     * @param entry the entry to replay, keyframes reset the state first
     */
    public void apply(Int2ObjectMap<StackRef> state, Entry entry)
    {
        if (entry.keyframe())
            state.clear();

        for (int i = 0; i < entry.slots().length; i++)
        {
            // A negative ref empties the slot. Any other ref must be below poolSize.
            int ref = entry.refs()[i];
            if (ref < 0)
                state.remove(entry.slots()[i]);
            else
                state.put(entry.slots()[i], new StackRef(poolHashes.getLong(ref), entry.counts()[i]));
        }
    }
}
