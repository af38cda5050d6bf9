/*
 * Stores item moves in one file per UTC day and reads or deletes them by time. append groups
 * drafts by their day, encodes each stack through ItemCodec and writes one frame per day whose
 * list sits under "f"; between scans the day files in range and filters each record by its exact
 * time; prune deletes whole days before the cutoff's day. The checked set persists across append
 * calls, so each file's tail is validated at most once per FlowLog.
 */
package com.galtaria.inventorybackups.storage;

import com.galtaria.inventorybackups.InventoryBackups;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * The item moves, in {@code flows/}: one file of frames per day, each frame a
 * batch of moves. Only used on the IO thread.
 */
final class FlowLog
{
    private final Path dir;
    /** The files whose tail was checked since the store opened. */
    private final Set<Path> checked = new HashSet<>();

    FlowLog(Path dir)
    {
        this.dir = dir;
    }

    void append(List<FlowDraft> drafts, HolderLookup.Provider registries) throws IOException
    {
        // A TreeMap writes the days oldest first; a batch with moves at the last millisecond of
        // one UTC day and the first of the next becomes two frames in two files.
        var days = new TreeMap<LocalDate, ListTag>();
        for (var draft : drafts)
        {
            // Empty stacks are dropped here, as ItemCodec.encode expects a non-empty stack.
            if (!draft.stack().isEmpty())
                days.computeIfAbsent(DayFiles.day(draft.time()), day -> new ListTag())
                        .add(save(draft, ItemCodec.encode(registries, draft.stack())));
        }
        for (var day : days.entrySet())
        {
            var file = DayFiles.file(dir, day.getKey());
            // checked.add is true only the first time for a file; scan with an accept-all reader
            // gives the end of the readable frames, and any bytes past it are cut so the new frame
            // follows the last whole one.
            if (checked.add(file) && Files.isRegularFile(file))
            {
                long valid = LogFile.scan(file, frame -> true);
                if (valid < Files.size(file))
                    LogFile.truncate(file, valid);
            }
            var frame = new CompoundTag();
            // The frame's only key, "f", holds the day's moves; between reads the same key back.
            frame.put("f", day.getValue());
            LogFile.append(file, frame);
        }
    }

    /**
     * @return the moves from {@code from} to {@code to}, both included, oldest first
     */
    List<Flow> between(long from, long to)
    {
        var flows = new ArrayList<Flow>();
        var first = DayFiles.day(from);
        // Day bounds pick the files, but a file also holds moves outside from..to, which the time
        // check below drops; with from at noon, that day's morning moves are skipped.
        var last = DayFiles.day(to);
        for (LocalDate day : DayFiles.days(dir))
        {
            if (day.isBefore(first) || day.isAfter(last))
                continue;
            try
            {
                LogFile.scan(DayFiles.file(dir, day), frame ->
                {
                    for (Tag tag : frame.getList("f", Tag.TAG_COMPOUND))
                    {
                        var flow = load((CompoundTag) tag);
                        if (flow.time() >= from && flow.time() <= to)
                            flows.add(flow);
                    }
                    return true;
                });
            }
            catch (IOException exception)
            {
                InventoryBackups.LOGGER.error("Could not read the item moves of {}", day, exception);
            }
        }
        // Order across days and frames comes only from this sort; it is stable, so moves with
        // equal times keep their read order.
        flows.sort(Comparator.comparingLong(Flow::time));
        return flows;
    }

    /**
     * Deletes the files of the days that end before an instant.
     */
    void prune(long cutoff)
    {
        var end = DayFiles.day(cutoff);
        for (LocalDate day : DayFiles.days(dir))
        {
            // days returns oldest first, so the first day not before the cutoff's day ends the
            // loop; a cutoff at noon keeps that whole day, including its moves older than the
            // cutoff.
            if (!day.isBefore(end))
                break;
            try
            {
                // deleteIfExists lets a file that vanished since listing pass; a failed delete is
                // logged and the loop goes on to later days.
                Files.deleteIfExists(DayFiles.file(dir, day));
            }
            catch (IOException exception)
            {
                InventoryBackups.LOGGER.error("Could not delete the item moves of {}", day, exception);
            }
        }
    }

    /**
     * Keys are short to keep frames small; the four optional fields are written only when
     * non-null, and load tells them apart from absent ones with contains.
     */
    private static CompoundTag save(FlowDraft draft, ItemCodec.Encoded item)
    {
        var tag = new CompoundTag();
        tag.putLong("t", draft.time());
        // The type is stored as its fixed id, so FlowType.byId can read it back.
        tag.putByte("y", (byte) draft.type().id());
        tag.putUUID("u", draft.player());
        tag.putString("n", draft.playerName());
        tag.put("i", item.tag());
        tag.putLong("h", item.hash());
        tag.putInt("c", item.count());
        tag.putString("d", draft.dimension());
        tag.putIntArray("p", EntryContext.savePos(draft.pos()));
        if (draft.source() != null)
            tag.putUUID("s", draft.source());
        if (draft.sourceName() != null)
            tag.putString("sn", draft.sourceName());
        if (draft.container() != null)
            tag.putString("k", draft.container());
        if (draft.containerPos() != null)
            tag.putIntArray("kp", EntryContext.savePos(draft.containerPos()));
        return tag;
    }

    /**
     * A missing or malformed "p" reads as BlockPos.ZERO, while a missing "kp" reads as null, since
     * loadPos needs exactly three ints.
     */
    private static Flow load(CompoundTag tag)
    {
        var pos = EntryContext.loadPos(tag.getIntArray("p"));
        return new Flow(tag.getLong("t"), FlowType.byId(tag.getByte("y")), tag.getUUID("u"), tag.getString("n"),
                tag.getCompound("i"), tag.getLong("h"), tag.getInt("c"), tag.getString("d"),
                pos == null ? BlockPos.ZERO : pos, tag.contains("s") ? tag.getUUID("s") : null,
                tag.contains("sn") ? tag.getString("sn") : null, tag.contains("k") ? tag.getString("k") : null,
                EntryContext.loadPos(tag.getIntArray("kp")));
    }
}
