package com.galtaria.inventorybackups.storage;

import com.galtaria.inventorybackups.InventoryBackups;
import com.galtaria.inventorybackups.backup.Slots;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.UUID;
import java.util.function.LongFunction;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * The writer of the day files of one player. Only used on the IO thread. It
 * keeps no file open between calls.
 */
final class PlayerLog
{
    /**
     * @param entry  the written entry
     * @param bytes  the size of its frame
     * @param before the full state before the entry
     * @param after  the full state after it
     * @param items  the item tag of every hash of both states
     */
    record Appended(Entry entry, int bytes, Int2ObjectMap<StackRef> before, Int2ObjectMap<StackRef> after,
                    Long2ObjectMap<CompoundTag> items)
    {
    }

    private final UUID player;
    private final Path dir;

    private boolean loaded;
    /** The day the newest entry belongs to. */
    @Nullable
    private DayLog open;
    private Int2ObjectMap<StackRef> state = new Int2ObjectOpenHashMap<>();
    /** The item tag of every hash in {@link #state}. */
    private Long2ObjectMap<CompoundTag> tags = new Long2ObjectOpenHashMap<>();
    private long lastTime = Long.MIN_VALUE;
    private int sinceKeyframe;

    PlayerLog(UUID player, Path dir)
    {
        this.player = player;
        this.dir = dir;
    }

    /**
     * Writes a capture as a new entry.
     *
     * @return the written entry, or {@code null} when nothing changed and the
     * trigger does not record unchanged states
     */
    @Nullable
    Appended append(Capture capture, HolderLookup.Provider registries, int keyframeInterval) throws IOException
    {
        load();
        long time = Math.max(capture.time(), lastTime + 1);

        var after = new Int2ObjectOpenHashMap<StackRef>();
        if (!capture.full())
            after.putAll(state);
        else if (!capture.ender())
            state.int2ObjectEntrySet().forEach(slot ->
            {
                if (Slots.isEnderChest(slot.getIntKey()))
                    after.put(slot.getIntKey(), slot.getValue());
            });

        // The new tags join those of the state; the map goes to the listeners once the state moves on.
        var items = tags;
        for (var change : capture.changes().int2ObjectEntrySet())
        {
            if (change.getValue().isEmpty())
            {
                after.remove(change.getIntKey());
                continue;
            }
            var encoded = ItemCodec.encode(registries, change.getValue());
            items.putIfAbsent(encoded.hash(), encoded.tag());
            after.put(change.getIntKey(), new StackRef(encoded.hash(), encoded.count()));
        }

        var changed = changed(state, after);
        if (changed.isEmpty() && !capture.trigger().recordUnchanged())
            return null;

        LocalDate day = DayFiles.day(time);
        if (open == null || !open.day().equals(day))
        {
            open = new DayLog(day, keyframeInterval);
            sinceKeyframe = 0;
        }
        boolean keyframe = open.entries().isEmpty() || sinceKeyframe >= keyframeInterval;
        int poolBefore = open.poolSize();
        var entry = entry(open, time, capture.trigger(), capture.context(), keyframe, changed.size(),
                keyframe ? after.keySet() : changed, after, items::get);

        int bytes;
        try
        {
            bytes = LogFile.append(DayFiles.file(dir, day),
                    LogFile.frame(open, poolBefore, open.poolSize(), entry, open.entries().isEmpty()));
        }
        catch (IOException exception)
        {
            // The pool may hold tags that never reached the file, so everything is read again.
            invalidate();
            throw exception;
        }

        open.addEntry(entry);
        sinceKeyframe = keyframe ? 0 : sinceKeyframe + 1;
        lastTime = time;
        var before = state;
        state = after;
        tags = new Long2ObjectOpenHashMap<>();
        for (var ref : after.values())
            tags.put(ref.hash(), items.get(ref.hash()));
        return new Appended(entry, bytes, before, after, items);
    }

    /**
     * @return the slots whose stack differs between two states
     */
    static IntArrayList changed(Int2ObjectMap<StackRef> before, Int2ObjectMap<StackRef> after)
    {
        var changed = new IntArrayList();
        for (var slot : after.int2ObjectEntrySet())
        {
            if (!slot.getValue().equals(before.get(slot.getIntKey())))
                changed.add(slot.getIntKey());
        }
        for (int slot : before.keySet())
        {
            if (!after.containsKey(slot))
                changed.add(slot);
        }
        return changed;
    }

    /**
     * Lists slots of a state as an entry of a day, adding the item tags its
     * pool lacks.
     *
     * @param slots the slots to list, in any order
     * @param tags  the item tag of every hash of the state
     */
    static Entry entry(DayLog day, long time, Trigger trigger, EntryContext context, boolean keyframe, int changed,
                       IntCollection slots, Int2ObjectMap<StackRef> state, LongFunction<CompoundTag> tags)
    {
        int[] listed = slots.toIntArray();
        Arrays.sort(listed);
        int[] refs = new int[listed.length];
        int[] counts = new int[listed.length];
        for (int i = 0; i < listed.length; i++)
        {
            var ref = state.get(listed[i]);
            refs[i] = ref == null ? -1 : day.addToPool(ref.hash(), tags.apply(ref.hash()));
            counts[i] = ref == null ? 0 : ref.count();
        }
        return new Entry(time, trigger, context, keyframe, changed, listed, refs, counts);
    }

    /**
     * @return the live contents of the day being written, or {@code null} when
     * that day is not the open one
     */
    @Nullable
    DayLog openLog(LocalDate day)
    {
        return loaded && open != null && open.day().equals(day) ? open : null;
    }

    /**
     * Drops everything loaded, so that the next append reads the files again.
     */
    void invalidate()
    {
        loaded = false;
        open = null;
        state = new Int2ObjectOpenHashMap<>();
        tags = new Long2ObjectOpenHashMap<>();
        lastTime = Long.MIN_VALUE;
        sinceKeyframe = 0;
    }

    /**
     * Finds the newest entry on disk, cutting a torn tail and moving aside day
     * files without any whole entry.
     */
    private void load() throws IOException
    {
        if (loaded)
            return;

        invalidate();
        var days = DayFiles.days(dir);
        for (int i = days.size() - 1; i >= 0; i--)
        {
            var file = DayFiles.file(dir, days.get(i));
            var read = LogFile.read(file, days.get(i));
            var log = read.log();
            if (log.entries().isEmpty())
            {
                // Set aside, so that the day is written anew without losing what may be salvaged.
                if (Files.size(file) > 0)
                {
                    InventoryBackups.LOGGER.warn("Moving aside {} of {}, which holds no readable entry", file, player);
                    Files.move(file, file.resolveSibling(file.getFileName() + ".broken"), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.deleteIfExists(file);
                continue;
            }
            if (read.validBytes() < Files.size(file))
            {
                InventoryBackups.LOGGER.warn("Cutting a torn write at the end of {}", file);
                LogFile.truncate(file, read.validBytes());
            }

            int last = log.entries().size() - 1;
            open = log;
            state = log.stateAt(last);
            for (var ref : state.values())
                tags.put(ref.hash(), log.poolTag(log.indexOf(ref.hash())));
            lastTime = log.entries().get(last).time();
            for (int j = last; !log.entries().get(j).keyframe() && j > 0; j--)
                sinceKeyframe++;
            break;
        }
        loaded = true;
    }
}
