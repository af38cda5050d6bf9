package com.galtaria.inventorybackups.storage;

import net.minecraft.nbt.CompoundTag;

/**
 * An entry of a player log.
 *
 * @param time     the instant
 * @param trigger  what caused the capture
 * @param context  what the player was doing around the change
 * @param keyframe whether this entry resets the chain of diffs
 * @param changed  how many slots changed
 * @param slots    the identifiers of the slots listed in the entry
 * @param refs     the position in the pool of every slot, or a negative value for an emptied one
 * @param counts   the number of items of every slot, same length as {@code slots}
 */
public record Entry(long time, Trigger trigger, EntryContext context, boolean keyframe,
                    int changed, int[] slots, int[] refs, int[] counts)
{
    /**
     * @return the NBT form of the entry, without the pool
     */
    CompoundTag save()
    {
        var tag = new CompoundTag();
        tag.putLong("t", time);
        // The trigger id is stored as a byte, so ids must fit in one.
        tag.putByte("g", (byte) trigger.id());
        // Written only when true. Load reads a missing flag as false.
        if (keyframe)
            tag.putBoolean("k", true);
        tag.putInt("c", changed);
        tag.putIntArray("s", slots);
        tag.putIntArray("r", refs);
        tag.putIntArray("n", counts);
        var context = this.context.save();
        // An empty context is omitted. Load then receives an empty compound for it.
        if (!context.isEmpty())
            tag.put("x", context);
        return tag;
    }

    /**
     * @param tag the NBT form of an entry
     * @return the parsed entry
     */
    static Entry load(CompoundTag tag)
    {
        var slots = tag.getIntArray("s");
        var refs = tag.getIntArray("r");
        var counts = tag.getIntArray("n");
        // The three arrays are read in parallel by apply, so unequal lengths are rejected before
        // they can index out of bounds.
        if (refs.length != slots.length || counts.length != slots.length)
            throw new IllegalStateException("Corrupt entry at " + tag.getLong("t"));

        return new Entry(tag.getLong("t"), Trigger.byId(tag.getByte("g")),
                EntryContext.load(tag.getCompound("x")), tag.getBoolean("k"),
                tag.getInt("c"), slots, refs, counts);
    }
}
