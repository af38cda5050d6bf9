package com.galtaria.inventorybackups.storage;

import com.galtaria.inventorybackups.InventoryBackups;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntSupplier;
import java.util.function.LongFunction;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The facade over the storage. The callers describe a {@link Capture} and ask
 * questions about the stored backups.
 * <p>
 * <b>Thread safety.</b> Captures and item flows are written by a
 * single-threaded executor. On close the queued work is given up to 30
 * seconds to finish.
 */
public final class BackupStore
{
    /** The capacity of the read cache, in day files. */
    private static final int CACHED_DAYS = 96;
    /** How often the list of everyone ever seen is written to disk. */
    private static final long DIRECTORY_SAVE_INTERVAL = 30_000L;

    /**
     * Write counters since the store was opened.
     */
    public record Stats(long entries, long bytes, long changeEntries, long changeBytes, long skipped)
    {
        /**
         * @return the average disk weight of a single change record, or
         * {@code 0} when none was written
         */
        public long bytesPerChange()
        {
            // Integer division rounds down, so 3 changes over 100 bytes give 33. The guard avoids
            // dividing by zero before any change is written.
            return changeEntries == 0 ? 0 : changeBytes / changeEntries;
        }
    }

    /** A listener notified on the IO thread each time an entry is saved. */
    public interface Listener
    {
        void appended(UUID player, String name, Entry entry,
                      Int2ObjectMap<StackRef> before, Int2ObjectMap<StackRef> after,
                      LongFunction<CompoundTag> items);

        /** Called after the last entry, when the store is closing. */
        default void closing()
        {
        }

    }

    private final Path root;
    private final HolderLookup.Provider registries;
    private final IntSupplier keyframeInterval;

    private final ExecutorService io;
    private final Map<UUID, PlayerLog> logs = new HashMap<>();
    private final PlayerDirectory directory;
    private final FlowLog flows;
    private final SlotKeys slotKeys;
    private final List<Listener> listeners = new ArrayList<>();

    //The recently opened closed day files, so that reading the same day again
    //does not read the file again
    private final LinkedHashMap<Path, CachedDay> cache = new LinkedHashMap<>(CACHED_DAYS, 0.75f, true)
    {
        // The access order set in the constructor makes this least recently used. Even cache.get
        // reorders the map, so a read is a modification.
        @Override
        protected boolean removeEldestEntry(Map.Entry<Path, CachedDay> eldest)
        {
            // Once a 97th file is put, the day read least recently is dropped.
            return size() > CACHED_DAYS;
        }
    };

    /**
     * The counters are atomic so that stats() can read them from any thread while the IO thread
     * writes them.
     */
    private final AtomicLong entriesWritten = new AtomicLong();
    private final AtomicLong bytesWritten = new AtomicLong();
    private final AtomicLong changeEntries = new AtomicLong();
    private final AtomicLong changeBytes = new AtomicLong();
    private final AtomicLong skipped = new AtomicLong();
    /**
     * Only touched on the IO thread. It starts at 0, so the first written capture always saves the
     * directory.
     */
    private long lastDirectorySave;
    /**
     * Volatile so that other threads see close() at once and stop queueing.
     */
    private volatile boolean closed;

    public BackupStore(Path root, HolderLookup.Provider registries, IntSupplier keyframeInterval)
    {
        this.root = root;
        this.registries = registries;
        this.keyframeInterval = keyframeInterval;
        this.directory = new PlayerDirectory(root.resolve("players.dat"));
        this.flows = new FlowLog(root.resolve("flows"));
        this.slotKeys = new SlotKeys(root.resolve("slots.txt"));
        this.io = Executors.newSingleThreadExecutor(runnable ->
        {
            var thread = new Thread(runnable, "Inventory Backups IO");
            // A daemon thread does not keep the JVM alive. Queued work is only finished through
            // close().
            thread.setDaemon(true);
            //Below the normal priority
            thread.setPriority(Thread.NORM_PRIORITY - 1);
            return thread;
        });
        // Queued first, so every later task sees the loaded directory.
        io.execute(directory::load);
    }

    public Path root()
    {
        return root;
    }

    public HolderLookup.Provider registries()
    {
        return registries;
    }

    public SlotKeys slotKeys()
    {
        return slotKeys;
    }

    public void addListener(Listener listener)
    {
        // Added through the queue so the list is only changed on the IO thread. The listener
        // misses captures queued before this task.
        execute(() -> listeners.add(listener));
    }

    /**
     * Adds a capture to be written on the IO thread.
     *
     * @param capture the description of the state to save
     */
    public void submit(Capture capture)
    {
        execute(() -> write(capture));
    }

    /**
     * Adds a batch of item moves to be written on the IO thread.
     *
     * @param flows the moves to store
     */
    public void submitFlows(List<FlowDraft> flows)
    {
        // An empty batch queues no task.
        if (flows.isEmpty())
            return;

        execute(() ->
        {
            try
            {
                this.flows.append(flows, registries);
            }
            catch (IOException exception)
            {
                InventoryBackups.LOGGER.error("Could not write item flows", exception);
            }
        });
    }

    /**
     * Runs a task on the IO thread. It is dropped once the store is closed.
     *
     * @param task the work to run; runtime failures are logged
     */
    public void execute(Runnable task)
    {
        // After close, tasks are dropped silently without running.
        if (closed)
            return;

        io.execute(() ->
        {
            try
            {
                // Catching here logs the failure and lets later tasks in the queue still run.
                task.run();
            }
            catch (RuntimeException exception)
            {
                InventoryBackups.LOGGER.error("Inventory Backups storage task failed", exception);
            }
        });
    }

    /**
     * Runs a task on the IO thread, after everything submitted before it.
     *
     * @param task the work to run
     * @param <T>  the type of the result
     * @return a future completed by the IO thread
     */
    public <T> CompletableFuture<T> call(Supplier<T> task)
    {
        if (closed)
            return CompletableFuture.failedFuture(new IllegalStateException("Storage is closed"));

        // The single thread runs tasks in submission order. A failure completes the future
        // exceptionally instead of being logged.
        return CompletableFuture.supplyAsync(task, io);
    }

    /**
     * Blocks until every previously submitted task has run.
     */
    public void awaitIdle()
    {
        // After close the future is already failed, so join throws a CompletionException.
        call(() -> true).join();
    }

    /**
     * Finishes the queued work and stops the IO thread.
     */
    public void close()
    {
        // The closing task must be queued before closed is set, since execute drops everything
        // afterwards.
        if (closed)
            return;

        //The closing runs through the same queue, after the last entry
        execute(() ->
        {
            listeners.forEach(Listener::closing);
            directory.save();
        });
        closed = true;

        // Shutdown lets the queued tasks run but accepts no new ones.
        io.shutdown();
        try
        {
            if (!io.awaitTermination(30, TimeUnit.SECONDS))
                InventoryBackups.LOGGER.warn("Inventory Backups storage did not finish writing within 30 seconds");
        }
        catch (InterruptedException exception)
        {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    public Path playersDir()
    {
        return root.resolve("players");
    }

    public Path playerDir(UUID uuid)
    {
        return playersDir().resolve(uuid.toString());
    }

    /**
     * @return the ids of every player that has a backup folder
     */
    public List<UUID> storedPlayers()
    {
        var players = new ArrayList<UUID>();
        // A missing folder gives an empty list, not an error.
        if (!Files.isDirectory(playersDir()))
            return players;

        try (Stream<Path> dirs = Files.list(playersDir()))
        {
            for (Path dir : dirs.toList())
            {
                try
                {
                    // Only folder names that parse as a UUID count as players.
                    players.add(UUID.fromString(dir.getFileName().toString()));
                }
                catch (IllegalArgumentException ignored)
                {
                    //A folder that is not a player
                    InventoryBackups.LOGGER.debug("Ignoring unexpected folder {}", dir);
                }
            }
        }
        catch (IOException exception)
        {
            // Returns the ids gathered before the failure.
            InventoryBackups.LOGGER.error("Could not list {}", playersDir(), exception);
        }
        return players;
    }

    /**
     * @return everyone in the player directory
     */
    public List<PlayerInfo> playerInfos()
    {
        return directory.all();
    }

    /**
     * @param name a player name, matched case insensitively
     * @return the most recently seen player with that name; more than one can
     * match
     */
    public Optional<PlayerInfo> playerByName(String name)
    {
        return directory.all().stream()
                .filter(info -> info.name().equalsIgnoreCase(name))
                .max(java.util.Comparator.comparingLong(PlayerInfo::lastSeen));
    }

    /**
     * @param uuid a player id
     * @return the directory entry of that player, or {@code null} when there
     * is none
     */
    @Nullable
    public PlayerInfo playerInfo(UUID uuid)
    {
        return directory.get(uuid);
    }

    /**
     * Writes a capture into the log of its player. Called only on the
     * writer thread.
     *
     * @param capture the state to store
     */
    void write(Capture capture)
    {
        var log = log(capture.player());
        try
        {
            // The interval is clamped to at least 1, so a config of 0 or a negative value still
            // writes keyframes.
            var appended = log.append(capture, registries, Math.max(1, keyframeInterval.getAsInt()));
            // A skipped capture returns here, so it never triggers the periodic directory save.
            if (appended == null)
            {
                //Nothing was written
                skipped.incrementAndGet();
                return;
            }

            entriesWritten.incrementAndGet();
            bytesWritten.addAndGet(appended.bytes());
            if (capture.trigger() == Trigger.CHANGE)
            {
                changeEntries.incrementAndGet();
                changeBytes.addAndGet(appended.bytes());
            }

            directory.record(capture.player(), capture.name(), appended.entry().time(), capture.trigger());

            // Items are looked up on demand, only for the keys a listener asks for.
            var items = (LongFunction<CompoundTag>) appended.items()::get;
            for (var listener : listeners)
                listener.appended(capture.player(), capture.name(), appended.entry(), appended.before(), appended.after(), items);
        }
        catch (IOException exception)
        {
            // A failed write still falls through to the directory save check.
            InventoryBackups.LOGGER.error("Could not write the backup of {}", capture.name(), exception);
        }

        //The directory is saved at most once per interval
        long now = System.currentTimeMillis();
        if (now - lastDirectorySave > DIRECTORY_SAVE_INTERVAL)
        {
            lastDirectorySave = now;
            directory.save();
        }
    }

    /**
     * @param uuid a player id
     * @return the log of the player, creating it when needed
     */
    PlayerLog log(UUID uuid)
    {
        // One log per player, created on its first use.
        return logs.computeIfAbsent(uuid, id -> new PlayerLog(id, playerDir(id)));
    }

    /**
     * Invalidates the open log of a player and drops its cached day files.
     *
     * @param uuid a player id
     */
    void invalidate(UUID uuid)
    {
        var log = logs.get(uuid);
        if (log != null)
            log.invalidate();
        // Path.startsWith compares whole name elements, so a player id that shares a text prefix
        // is not matched.
        cache.keySet().removeIf(path -> path.startsWith(playerDir(uuid)));
    }

    /**
     * Forgets the log, the cached day files and the directory entry of a player.
     *
     * @param uuid a player id
     */
    void forgetPlayer(UUID uuid)
    {
        // The log is dropped without being invalidated.
        logs.remove(uuid);
        cache.keySet().removeIf(path -> path.startsWith(playerDir(uuid)));
        directory.forget(uuid);
    }

    /**
     * Deletes every backup of a player from disk.
     *
     * @param uuid a player id
     */
    public void deletePlayer(UUID uuid)
    {
        // The in-memory state is dropped before the files, so nothing reads the half-deleted
        // folder through the cache.
        forgetPlayer(uuid);

        var dir = playerDir(uuid);
        if (!Files.isDirectory(dir))
            return;

        try (Stream<Path> files = Files.walk(dir))
        {
            // Reverse order lists children before their folder, so each folder is empty when it is
            // deleted.
            for (Path path : files.sorted(java.util.Comparator.reverseOrder()).toList())
                Files.deleteIfExists(path);
        }
        catch (IOException exception)
        {
            InventoryBackups.LOGGER.error("Could not delete the backups of {}", uuid, exception);
        }
    }

    /**
     * Writes out the list of everyone ever seen.
     */
    void saveDirectory()
    {
        directory.save();
    }

    /**
     * @param from the start of the period
     * @param to   the end of the period
     * @return the moves written between the two instants
     */
    public List<Flow> flows(long from, long to)
    {
        return flows.between(from, to);
    }

    FlowLog flowLog()
    {
        return flows;
    }

    /**
     * @param uuid a player id
     * @return the days the player has a file for
     */
    public List<LocalDate> days(UUID uuid)
    {
        return DayFiles.days(playerDir(uuid));
    }

    /**
     * @param uuid a player id
     * @param day  the day to read
     * @return its contents: the open day, or a closed file read with a cache
     */
    public Optional<DayLog> day(UUID uuid, LocalDate day)
    {
        // The open day of the live log takes precedence over its file on disk.
        var open = logs.get(uuid) == null ? null : logs.get(uuid).openLog(day);
        if (open != null)
            return Optional.of(open);

        var file = DayFiles.file(playerDir(uuid), day);
        try
        {
            if (!Files.isRegularFile(file))
                return Optional.empty();

            long size = Files.size(file);
            long modified = Files.getLastModifiedTime(file).toMillis();
            var cached = cache.get(file);
            // Both the size and the modified time must match. Otherwise a file rewritten since it
            // was cached is read again.
            if (cached != null && cached.size == size && cached.modified == modified)
                return Optional.of(cached.log);

            // Any IO or parse failure is logged, and the day is treated as absent.
            var log = LogFile.read(file, day).log();
            cache.put(file, new CachedDay(size, modified, log));
            return Optional.of(log);
        }
        catch (IOException | RuntimeException exception)
        {
            InventoryBackups.LOGGER.error("Could not read {}", file, exception);
            return Optional.empty();
        }
    }

    /**
     * @param uuid a player id
     * @param from the start of the period
     * @param to   the end of the period
     * @return every entry that happened between the two instants
     */
    public List<Entry> entries(UUID uuid, long from, long to)
    {
        var result = new ArrayList<Entry>();
        var first = DayFiles.day(from);
        var last = DayFiles.day(to);

        for (LocalDate day : days(uuid))
        {
            // Days outside the range are skipped before being read. Entries are then filtered by
            // exact time, inclusive at both ends.
            if (day.isBefore(first) || day.isAfter(last))
                continue;

            day(uuid, day).ifPresent(log ->
            {
                for (var entry : log.entries())
                {
                    if (entry.time() >= from && entry.time() <= to)
                        result.add(entry);
                }
            });
        }
        return result;
    }

    /**
     * Rebuilds the state of the inventory at an instant from the most recent
     * keyframe.
     *
     * @param uuid a player id
     * @param time the instant
     * @return the reconstructed state and the entry that produced it, with the
     * state before it, or an absent one when there are no backups up to that
     * instant
     */
    public Optional<StateView> stateAt(UUID uuid, long time)
    {
        var days = days(uuid);
        // Walks from the end of the day list, skipping days after the instant.
        for (int i = days.size() - 1; i >= 0; i--)
        {
            if (days.get(i).isAfter(DayFiles.day(time)))
                continue;

            var dayLogOptional = day(uuid, days.get(i));
            if (dayLogOptional.isEmpty())
                continue;

            var day = dayLogOptional.get();
            int index = day.indexAtOrBefore(time);
            // Every entry of this day comes after the instant, so an earlier day is tried.
            if (index < 0)
                continue;

            var entry = day.entries().get(index);
            var after = decode(day, day.stateAt(index));

            //The state right before it, which may be the last state of the
            //previous day
            if (index > 0)
                return Optional.of(new StateView(entry, after,
                        day.entries().get(index - 1), decode(day, day.stateAt(index - 1))));

            // The entry is the first of its day, so the previous state is the last entry of the
            // nearest earlier day that has entries.
            for (int j = i - 1; j >= 0; j--)
            {
                var previousOptional = day(uuid, days.get(j));
                if (previousOptional.isPresent() && !previousOptional.get().entries().isEmpty())
                {
                    var previous = previousOptional.get();
                    int last = previous.entries().size() - 1;
                    return Optional.of(new StateView(entry, after, previous.entries().get(last),
                            decode(previous, previous.stateAt(last))));
                }
            }

            // There is no earlier entry, so the previous entry is null and the previous state is
            // empty.
            return Optional.of(new StateView(entry, after, null, new Int2ObjectOpenHashMap<>()));
        }

        return Optional.empty();
    }

    /**
     * Computes since when every slot holds its contents at an instant.
     *
     * @param uuid     a player id
     * @param time     the instant
     * @param lookBack how many days before the instant to scan
     * @return for every non-empty slot the time of the entry that last changed
     * it, or {@code 0} when it has not changed since the first scanned entry
     */
    public Int2LongMap since(UUID uuid, long time, int lookBack)
    {
        var since = new Int2LongOpenHashMap();
        var target = DayFiles.day(time);
        var state = new Int2ObjectOpenHashMap<StackRef>();
        // Slots filled by the first scanned entry get 0, because their real age lies before the
        // window.
        boolean first = true;

        for (LocalDate day : days(uuid))
        {
            //Only the days from lookBack days before the instant up to it
            if (day.isAfter(target) || day.isBefore(target.minusDays(lookBack)))
                continue;

            var optional = day(uuid, day);
            if (optional.isEmpty())
                continue;

            for (var entry : optional.get().entries())
            {
                // Entries are in time order, so later entries of this day are skipped. Later days
                // are already excluded by the date check.
                if (entry.time() > time)
                    break;

                // A copy, so that state still holds the previous contents for the comparison.
                var after = new Int2ObjectOpenHashMap<>(state);
                optional.get().apply(after, entry);
                for (var slot : after.int2ObjectEntrySet())
                {
                    // Any difference in the ref, including only a count change, resets the age to
                    // this entry.
                    if (!slot.getValue().equals(state.get(slot.getIntKey())))
                        since.put(slot.getIntKey(), first ? 0 : entry.time());
                }
                //Slots that were emptied lose their age
                state.keySet().forEach(slot ->
                {
                    if (!after.containsKey(slot))
                        since.remove(slot);
                });
                state = after;
                first = false;
            }
        }

        // Only slots still filled at the instant keep an age.
        since.keySet().retainAll(state.keySet());
        return since;
    }

    /**
     * @param uuid a player id
     * @return the most recent recorded state
     */
    public Optional<StateView> latest(UUID uuid)
    {
        // Long.MAX_VALUE lets every entry qualify.
        return stateAt(uuid, Long.MAX_VALUE);
    }

    /**
     * Rebuilds the live stacks of a state from the pool of its day.
     *
     * @param day   the day the state refers to
     * @param state the state to decode
     * @return the items of every non empty slot
     */
    public Int2ObjectMap<ItemStack> decode(DayLog day, Int2ObjectMap<StackRef> state)
    {
        var result = new Int2ObjectOpenHashMap<ItemStack>();
        for (var entry : state.int2ObjectEntrySet())
        {
            // The hash is resolved in the pool of the given day, so the state must come from that
            // same day.
            int index = day.indexOf(entry.getValue().hash());
            //A hash missing from the pool leaves the slot empty
            if (index < 0)
                continue;
            var stack = ItemCodec.decode(registries, day.poolTag(index), entry.getValue().count());
            // Stacks that decode as empty are left out of the result.
            if (!stack.isEmpty())
                result.put(entry.getIntKey(), stack);
        }
        return result;
    }

    /**
     * @return the write counters since the store was opened
     */
    public Stats stats()
    {
        // Each counter is read separately, so the values can come from different moments while
        // writes run.
        return new Stats(entriesWritten.get(), bytesWritten.get(),
                changeEntries.get(), changeBytes.get(), skipped.get());
    }

    /**
     * @param size     the size of the file when it was read
     * @param modified its last modified instant when it was read
     * @param log      its contents
     */
    private record CachedDay(long size, long modified, DayLog log)
    {
    }
}
