package com.galtaria.inventorybackups.storage;

import com.galtaria.inventorybackups.InventoryBackups;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Thins and expires stored entries by their age, keeps the disk budgets and
 * removes empty folders. Runs on the IO thread.
 * <p>
 * Entries younger than the keep-all age stay. Up to the hourly age the last
 * entry of every hour stays, up to the daily age the last entry of every
 * day, and beyond it nothing; important entries stay up to the important
 * age, and the newest entry of a player always stays.
 */
public final class Retention
{
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;

    /**
     * Ages in milliseconds, budgets in bytes (0 for none).
     */
    public record Policy(long keepAll, long hourly, long daily, long important,
                         long playerBudget, long totalBudget, int keyframeInterval)
    {
        /**
         * Each age is raised to at least the one before it.
         */
        public static Policy ofDays(int keepAllHours, int hourlyDays, int retentionDays, int importantDays,
                                    long playerBudgetBytes, long totalBudgetBytes, int keyframeInterval)
        {
            long keepAll = Math.max(0, keepAllHours) * HOUR;
            long hourly = Math.max(keepAll, hourlyDays * DAY);
            long daily = Math.max(hourly, retentionDays * DAY);
            return new Policy(keepAll, hourly, daily, Math.max(daily, importantDays * DAY),
                    Math.max(0, playerBudgetBytes), Math.max(0, totalBudgetBytes), Math.max(1, keyframeInterval));
        }
    }

    public record Result(int rewritten, int deleted, long entriesRemoved, long bytesFreed)
    {
    }

    /** A day file of a player, for the budgets. */
    private record DayFile(UUID player, LocalDate day, Path path, long size, boolean newest)
    {
    }

    private final Set<UUID> touched = new HashSet<>();
    private int rewritten;
    private int deleted;
    private long entriesRemoved;
    private long bytesFreed;

    private Retention()
    {
    }

    public static Result run(BackupStore store, Policy policy, long now)
    {
        var pass = new Retention();
        var files = new ArrayList<DayFile>();
        boolean forgot = false;
        for (UUID player : store.storedPlayers())
        {
            var kept = pass.thin(store, player, policy, now);
            if (policy.playerBudget() > 0)
                pass.trim(kept, policy.playerBudget());
            files.addAll(kept);
        }
        if (policy.totalBudget() > 0)
        {
            files.sort(Comparator.comparing(DayFile::day));
            pass.trim(files, policy.totalBudget());
        }
        // The open logs and cached days of the changed players are read again from disk.
        pass.touched.forEach(store::invalidate);

        for (UUID player : store.storedPlayers())
        {
            if (removeIfEmpty(store.playerDir(player)))
            {
                store.forgetPlayer(player);
                forgot = true;
            }
        }
        removeIfEmpty(store.playersDir());
        if (forgot)
            store.saveDirectory();
        store.flowLog().prune(now - policy.daily());
        return new Result(pass.rewritten, pass.deleted, pass.entriesRemoved, pass.bytesFreed);
    }

    /**
     * Thins every day file of a player.
     *
     * @return the files left, oldest first
     */
    private List<DayFile> thin(BackupStore store, UUID player, Policy policy, long now)
    {
        var days = store.days(player);
        var left = new ArrayList<DayFile>();
        for (int d = 0; d < days.size(); d++)
        {
            var day = days.get(d);
            var path = DayFiles.file(store.playerDir(player), day);
            boolean newest = d == days.size() - 1;
            // A day wholly younger than the keep-all age is not even read.
            var log = DayFiles.startOf(day) > now - policy.keepAll() ? null : store.day(player, day).orElse(null);
            if (log != null && !log.entries().isEmpty())
            {
                var keep = select(log, policy, now, newest);
                if (keep.size() < log.entries().size())
                {
                    touched.add(player);
                    if (!replace(path, log, keep, policy))
                        continue;
                }
            }
            try
            {
                left.add(new DayFile(player, day, path, Files.size(path), newest));
            }
            catch (IOException exception)
            {
                InventoryBackups.LOGGER.error("Could not read the size of {}", path, exception);
            }
        }
        return left;
    }

    /**
     * @return the positions of the entries to keep
     */
    private static IntArrayList select(DayLog log, Policy policy, long now, boolean newest)
    {
        var entries = log.entries();
        var keep = new IntArrayList();
        for (int i = 0; i < entries.size(); i++)
        {
            var entry = entries.get(i);
            long age = now - entry.time();
            boolean lastOfDay = i == entries.size() - 1;
            boolean lastOfHour = lastOfDay
                    || Math.floorDiv(entries.get(i + 1).time(), HOUR) != Math.floorDiv(entry.time(), HOUR);
            boolean kept = age < policy.keepAll()
                    || (age < policy.hourly() && lastOfHour)
                    || (age < policy.daily() && lastOfDay)
                    || (age < policy.important() && entry.trigger().important())
                    || (newest && lastOfDay);
            if (kept)
                keep.add(i);
        }
        return keep;
    }

    /**
     * Rewrites a day file with only the kept entries, or deletes it when none
     * is kept. Every kept entry keeps its state.
     *
     * @return whether the file is still there
     */
    private boolean replace(Path path, DayLog log, IntArrayList keep, Policy policy)
    {
        try
        {
            long size = Files.size(path);
            entriesRemoved += log.entries().size() - keep.size();
            if (keep.isEmpty())
            {
                Files.delete(path);
                deleted++;
                bytesFreed += size;
                return false;
            }

            var thinned = new DayLog(log.day(), policy.keyframeInterval());
            Int2ObjectMap<StackRef> state = new Int2ObjectOpenHashMap<>();
            Int2ObjectMap<StackRef> previous = null;
            int sinceKeyframe = 0;
            for (int i = 0, k = 0; k < keep.size(); i++)
            {
                log.apply(state, log.entries().get(i));
                if (i != keep.getInt(k))
                    continue;
                k++;
                var entry = log.entries().get(i);
                boolean keyframe = previous == null || sinceKeyframe >= policy.keyframeInterval();
                sinceKeyframe = keyframe ? 0 : sinceKeyframe + 1;
                thinned.addEntry(PlayerLog.entry(thinned, entry.time(), entry.trigger(), entry.context(), keyframe,
                        entry.changed(), keyframe ? state.keySet() : PlayerLog.changed(previous, state), state,
                        hash -> log.poolTag(log.indexOf(hash))));
                previous = new Int2ObjectOpenHashMap<>(state);
            }
            LogFile.writeDay(path, thinned);
            rewritten++;
            bytesFreed += size - Files.size(path);
            return true;
        }
        catch (IOException exception)
        {
            InventoryBackups.LOGGER.error("Could not thin {}", path, exception);
            return true;
        }
    }

    /**
     * Deletes the oldest files until the sizes fit the budget, never the newest
     * file of a player.
     */
    private void trim(List<DayFile> files, long budget)
    {
        long total = 0;
        for (var file : files)
            total += file.size();
        for (var iterator = files.iterator(); iterator.hasNext() && total > budget; )
        {
            var file = iterator.next();
            if (file.newest())
                continue;
            try
            {
                Files.deleteIfExists(file.path());
                touched.add(file.player());
                iterator.remove();
                total -= file.size();
                deleted++;
                bytesFreed += file.size();
            }
            catch (IOException exception)
            {
                InventoryBackups.LOGGER.error("Could not delete {}", file.path(), exception);
            }
        }
    }

    /**
     * @return whether the folder was empty and is now gone
     */
    private static boolean removeIfEmpty(Path dir)
    {
        if (!Files.isDirectory(dir))
            return false;
        try
        {
            try (Stream<Path> children = Files.list(dir))
            {
                if (children.findAny().isPresent())
                    return false;
            }
            Files.delete(dir);
            return true;
        }
        catch (IOException exception)
        {
            InventoryBackups.LOGGER.error("Could not remove the empty folder {}", dir, exception);
            return false;
        }
    }
}
