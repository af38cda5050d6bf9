/*
 * Answers item searches against an item index and a backup store. `search` turns the query into
 * matching index key entries and builds three lists from them: matched items, holders merged per
 * player, and a trail of player-to-player links. Each list is capped at maxResults, and any cut
 * sets the truncated flag. The trail keeps only store flows whose item matches the query, then
 * adds exact links from paired container puts and takes and from sourced pickups. After that it
 * adds probable links inferred from holding changes, which must come second because they are
 * skipped when an exact link already covers them. `containerHistory` is a separate lookup of put
 * and take flows at one container.
 */
package com.galtaria.inventorybackups.index;

import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.EntryContext;
import com.galtaria.inventorybackups.storage.Flow;
import com.galtaria.inventorybackups.storage.FlowType;
import com.galtaria.inventorybackups.storage.PlayerInfo;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/** Answers item searches: the key's index entry gives holders, and the trail combines holding
 * changes with the recorded item flows. */
public final class SearchService {

    private SearchService() {}

    /**
     * A null player means every player. holdersSince drops past holders last seen before it.
     * trailSince is the lower time bound for flows and holding changes. An at value above zero
     * keeps only holders who held the item at that time. linkWindow bounds the gap between one
     * player losing an instance and another gaining it. linkDistance is the block distance passed
     * to closerThan.
     */
    public record Options(@Nullable UUID player, long holdersSince, long trailSince, long at,
                          int maxResults, long linkWindow, int linkDistance) {
    }

    /** Runs a search. */
    public static SearchResult search(BackupStore store, ItemIndex index, SearchQuery query, Options options) {
        // The full matched list, not the capped items list, drives the holders and the trail
        // below.
        List<ItemIndex.KeyEntry> keys = match(index, query);
        boolean truncated = false;
        List<SearchResult.MatchedItem> items = new ArrayList<>();
        for (ItemIndex.KeyEntry key : keys) {
            // With maxResults 2 and three keys, two items are added and the third pass sets
            // truncated.
            if (items.size() >= options.maxResults()) {
                truncated = true;
                break;
            }
            items.add(new SearchResult.MatchedItem(key.key(), key.itemId(), key.name(), key.sample()));
        }
        // Item searches also list fingerprint keys of the same item id.
        if (query.kind() == SearchQuery.Kind.ITEM) {
            // These fingerprint entries are only listed as items; holders use keys alone, while
            // the trail matches flows of this item id directly.
            for (ItemIndex.KeyEntry key : index.keys()) {
                if (key.isFingerprint() && key.itemId().equals(query.value())
                        && items.size() < options.maxResults()) {
                    items.add(new SearchResult.MatchedItem(key.key(), key.itemId(), key.name(), key.sample()));
                }
            }
        }
        List<SearchResult.Holder> holders = holders(store, keys, options);
        // subList returns a view; List.copyOf at the return makes the final immutable lists.
        if (holders.size() > options.maxResults()) {
            holders = holders.subList(0, options.maxResults());
            truncated = true;
        }
        List<SearchResult.TrailLink> trail = trail(store, index, query, keys, options);
        if (trail.size() > options.maxResults()) {
            trail = trail.subList(0, options.maxResults());
            truncated = true;
        }
        return new SearchResult(query, items, List.copyOf(holders), List.copyOf(trail), truncated);
    }

    /** Flow history of one container position, newest first. */
    public static List<Flow> containerHistory(BackupStore store, String dimension, BlockPos pos,
                                              long since, int max) {
        List<Flow> flows = new ArrayList<>();
        // Scans every flow from since onward and keeps only PUT and TAKE flows at this exact
        // position and dimension.
        for (Flow flow : store.flows(since, Long.MAX_VALUE)) {
            if ((flow.type() == FlowType.PUT || flow.type() == FlowType.TAKE)
                    && pos.equals(flow.containerPos()) && flow.dimension().equals(dimension)) {
                flows.add(flow);
            }
        }
        flows.sort(Comparator.comparingLong(Flow::time).reversed());
        // The list is copied only when trimmed; otherwise the caller receives the mutable list
        // itself.
        return flows.size() > max ? List.copyOf(flows.subList(0, max)) : flows;
    }

    /**
     * ITEM and FINGERPRINT are single lookups under the "i:" or "f:" key prefix. NAME and
     * ENCHANTMENT scan every key but accept only fingerprint entries. Any other kind yields an
     * empty list, which leaves holders and the trail empty too.
     */
    static List<ItemIndex.KeyEntry> match(ItemIndex index, SearchQuery query) {
        List<ItemIndex.KeyEntry> matched = new ArrayList<>();
        switch (query.kind()) {
            case ITEM -> {
                ItemIndex.KeyEntry entry = index.get("i:" + query.value());
                if (entry != null) {
                    matched.add(entry);
                }
            }
            case FINGERPRINT -> {
                ItemIndex.KeyEntry entry = index.get("f:" + query.value());
                if (entry != null) {
                    matched.add(entry);
                }
            }
            case NAME -> {
                for (ItemIndex.KeyEntry entry : index.keys()) {
                    // String.contains is a case-sensitive substring test, and entries without a
                    // name are skipped.
                    if (entry.isFingerprint() && entry.name() != null && entry.name().contains(query.value())) {
                        matched.add(entry);
                    }
                }
            }
            case ENCHANTMENT -> {
                for (ItemIndex.KeyEntry entry : index.keys()) {
                    if (entry.isFingerprint() && entry.enchantments().contains(query.value())) {
                        matched.add(entry);
                    }
                }
            }
            default -> {
            }
        }
        return matched;
    }

    private static List<SearchResult.Holder> holders(BackupStore store, List<ItemIndex.KeyEntry> keys,
                                                      Options options) {
        // The player filter applies before merging, so other players' presence never enters the
        // totals.
        Map<UUID, Merged> merged = new HashMap<>();
        for (ItemIndex.KeyEntry key : keys) {
            key.holders().forEach((uuid, presence) -> {
                if (options.player() != null && !options.player().equals(uuid)) {
                    return;
                }
                merged.computeIfAbsent(uuid, u -> new Merged()).add(presence);
            });
        }
        List<SearchResult.Holder> holders = new ArrayList<>();
        merged.forEach((uuid, presence) -> {
            // Current holders (count above zero) are always kept. With holdersSince 1000, a former
            // holder last seen at 900 is dropped.
            if (!presence.holdsNow() && presence.last < options.holdersSince()) {
                return;
            }
            // An at value of zero or less disables this check.
            if (options.at() > 0 && !presence.heldAt(options.at())) {
                return;
            }
            holders.add(new SearchResult.Holder(uuid, name(store, uuid), presence.count, presence.max,
                    presence.first, presence.last, presence.ranges.toLongArray()));
        });
        // Because false sorts before true, current holders come first, then higher counts, then
        // the most recently seen.
        holders.sort(Comparator
                .comparing((SearchResult.Holder h) -> !h.holdsNow())
                .thenComparing(Comparator.comparingInt(SearchResult.Holder::count).reversed())
                .thenComparing(Comparator.comparingLong(SearchResult.Holder::last).reversed()));
        return holders;
    }

    /**
     * Folds one player's Presence records from several keys. Counts are summed, max and last take
     * the maximum, and first takes the minimum. first starts at Long.MAX_VALUE so the first add
     * replaces it. Ranges are concatenated as flat start/end pairs.
     */
    private static final class Merged {
        private int count;
        private int max;
        private long first = Long.MAX_VALUE;
        private long last;
        private final LongArrayList ranges = new LongArrayList();

        void add(Presence presence) {
            this.count += presence.count();
            this.max = Math.max(this.max, presence.max());
            this.first = Math.min(this.first, presence.first());
            this.last = Math.max(this.last, presence.last());
            this.ranges.addElements(this.ranges.size(), presence.ranges());
        }

        boolean holdsNow() {
            return this.count > 0;
        }

        /**
         * Both bounds are inclusive: for ranges [100, 200], time 200 is held and 201 is not.
         */
        boolean heldAt(long time) {
            for (int i = 0; i < this.ranges.size(); i += 2) {
                if (this.ranges.getLong(i) <= time && time <= this.ranges.getLong(i + 1)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static List<SearchResult.TrailLink> trail(BackupStore store, ItemIndex index, SearchQuery query,
                                                      List<ItemIndex.KeyEntry> keys, Options options) {
        Set<String> keyNames = new HashSet<>();
        keys.forEach(key -> keyNames.add(key.key()));
        // Caches the match result per flow hash, so each distinct item tag is keyed through
        // ItemKeys once; a null result means not yet seen.
        Long2ObjectOpenHashMap<Boolean> matches = new Long2ObjectOpenHashMap<>();
        List<Flow> flows = new ArrayList<>();
        for (Flow flow : store.flows(options.trailSince(), Long.MAX_VALUE)) {
            Boolean match = matches.get(flow.hash());
            if (match == null) {
                match = flowMatches(store, query, keyNames, flow.item());
                matches.put(flow.hash(), match);
            }
            if (match) {
                flows.add(flow);
            }
        }
        List<SearchResult.TrailLink> links = new ArrayList<>();
        // exactLinks must fill links first, because probableLinks consults them through explained.
        exactLinks(flows, links);
        probableLinks(store, keys, options, links);
        if (options.player() != null) {
            // Keeps a link if the filtered player is on either end of it.
            links.removeIf(link -> !options.player().equals(link.to()) && !options.player().equals(link.from()));
        }
        links.sort(Comparator.comparingLong(SearchResult.TrailLink::time).reversed());
        return links;
    }

    private static boolean flowMatches(BackupStore store, SearchQuery query, Set<String> keyNames,
                                       CompoundTag item) {
        // For ITEM any variant of the id matches. Other kinds require the flow item's fingerprint
        // key to be among the matched keys.
        ItemKeys keys = ItemKeys.of(item, store.registries());
        return switch (query.kind()) {
            case ITEM -> keys.itemId().equals(query.value());
            default -> keys.fingerprintKey() != null && keyNames.contains(keys.fingerprintKey());
        };
    }

    /** Exact links from chronologically matched put/take flows and pickup source facts. */
    private static void exactLinks(List<Flow> flows, List<SearchResult.TrailLink> links) {
        // Each container key maps to a FIFO queue of {flow index, remaining count} pairs for its
        // puts.
        Map<String, Deque<int[]>> puts = new HashMap<>();
        Map<UUID, Flow> lastDrop = new HashMap<>();
        for (int i = 0; i < flows.size(); i++) {
            Flow flow = flows.get(i);
            switch (flow.type()) {
                case PUT -> puts.computeIfAbsent(containerKey(flow), k -> new ArrayDeque<>())
                        .add(new int[]{i, flow.count()});
                case TAKE -> {
                    Deque<int[]> queue = puts.get(containerKey(flow));
                    int wanted = flow.count();
                    // Takes consume the oldest puts first. If A puts 5, B puts 3 and C takes 6,
                    // the links are A to C with 5 and B to C with 1, and B's put keeps 2. Units
                    // taken beyond the queued puts produce no link.
                    while (queue != null && wanted > 0 && !queue.isEmpty()) {
                        int[] put = queue.peekFirst();
                        Flow putFlow = flows.get(put[0]);
                        int moved = Math.min(wanted, put[1]);
                        // A player taking back their own items still consumes the put, but it
                        // creates no link.
                        if (!putFlow.player().equals(flow.player())) {
                            links.add(link(flow, SearchResult.LinkKind.CONTAINER, putFlow.player(),
                                    putFlow.playerName(), moved, 0));
                        }
                        put[1] -= moved;
                        wanted -= moved;
                        if (put[1] == 0) {
                            queue.pollFirst();
                        }
                    }
                }
                // Only each player's most recent toss or death drop is remembered, and it decides
                // the kind of a later pickup sourced from that player.
                case TOSS, DEATH_DROP -> lastDrop.put(flow.player(), flow);
                case PICKUP -> {
                    // Pickups with no source, or sourced from the picker, create no link.
                    if (flow.source() != null && !flow.source().equals(flow.player())) {
                        Flow drop = lastDrop.get(flow.source());
                        SearchResult.LinkKind kind = drop != null && drop.type() == FlowType.DEATH_DROP
                                ? SearchResult.LinkKind.DEATH_LOOT : SearchResult.LinkKind.DROP;
                        links.add(link(flow, kind, flow.source(),
                                flow.sourceName() == null ? "" : flow.sourceName(), flow.count(), 0));
                    }
                }
                default -> {
                }
            }
        }
    }

    private static String containerKey(Flow flow) {
        // A flow without a container position gives "dimension@", so all such flows in one
        // dimension share a queue.
        return flow.dimension() + "@" + (flow.containerPos() == null ? "" : flow.containerPos().asLong());
    }

    private static SearchResult.TrailLink link(Flow flow, SearchResult.LinkKind kind, @Nullable UUID from,
                                               String fromName, int count, long gap) {
        // The receiving side is always the flow's own player, and the trail position and container
        // come from the flow.
        return new SearchResult.TrailLink(flow.time(), kind, from, fromName, flow.player(), flow.playerName(),
                count, flow.item().getString("id"), flow.dimension(), flow.pos(), flow.container(),
                flow.containerPos(), gap);
    }

    /** A holding change: the player acquired (start) or surrendered (end) an instance of the item at
     * this time. */
    private record Change(UUID player, long time, String itemId) {
    }

    /** Probable links: an instance disappearing from one player and appearing at another soon
     * after, with the players near each other at the time. These are raw pairwise candidates (a
     * chain A-to-B-to-C yields both hops); the number of checked candidates is bounded. */
    private static void probableLinks(BackupStore store, List<ItemIndex.KeyEntry> keys, Options options,
                                      List<SearchResult.TrailLink> links) {
        // An end of Long.MAX_VALUE marks a range still open, so it records no surrender.
        List<Change> ends = new ArrayList<>();
        List<Change> starts = new ArrayList<>();
        for (ItemIndex.KeyEntry key : keys) {
            key.holders().forEach((uuid, presence) -> {
                long[] ranges = presence.ranges();
                for (int i = 0; i < ranges.length; i += 2) {
                    if (ranges[i] >= options.trailSince()) {
                        starts.add(new Change(uuid, ranges[i], key.itemId()));
                    }
                    if (ranges[i + 1] != Long.MAX_VALUE && ranges[i + 1] >= options.trailSince()) {
                        ends.add(new Change(uuid, ranges[i + 1], key.itemId()));
                    }
                }
            });
        }
        // Starts are handled from earliest to latest. Ends stay in collection order, and the first
        // qualifying end wins for each start.
        starts.sort(Comparator.comparingLong(Change::time));
        int checked = 0;
        for (Change start : starts) {
            for (Change end : ends) {
                // With an end at 1000, a start at 1300 and a window of 500, the gap is 300 and
                // qualifies; a start at 900 gives -100 and is rejected.
                long gap = start.time() - end.time();
                if (!end.player().equals(start.player()) && gap >= 0 && gap <= options.linkWindow()
                        && end.itemId().equals(start.itemId())
                        && !explained(links, end, start, options.linkWindow())) {
                    // The cap counts candidates that passed the time and item tests, including those
                    // later rejected for distance. Once it is exceeded, the whole probable search stops.
                    checked++;
                    if (checked > options.maxResults()) {
                        return;
                    }
                    // Uses each player's stored state at that moment to find where they were.
                    Optional<EntryContext> from = contextAt(store, end.player(), end.time());
                    Optional<EntryContext> to = contextAt(store, start.player(), start.time());
                    // A missing state on either side means the candidate cannot be placed, so it
                    // is skipped.
                    if (from.isEmpty() || to.isEmpty() || !near(from.get(), to.get(), options.linkDistance())) {
                        continue;
                    }
                    // The count is 0 because the amount moved is unknown; the position is that of
                    // the receiving player.
                    links.add(new SearchResult.TrailLink(start.time(), SearchResult.LinkKind.PROBABLE, end.player(),
                            name(store, end.player()), start.player(), name(store, start.player()), 0, start.itemId(),
                            to.get().dimension(), to.get().pos(), null, null, gap));
                    // Each start gets at most one probable link.
                    break;
                }
            }
        }
    }

    /** A match is explained (not probable) when an exact link already covers that moment. */
    private static boolean explained(List<SearchResult.TrailLink> links, Change end, Change start, long window) {
        for (SearchResult.TrailLink link : links) {
            // Only exact kinds count, with the same giver and receiver, within the window on
            // either side of the start time.
            if (link.kind().exact() && end.player().equals(link.from()) && start.player().equals(link.to())
                    && Math.abs(link.time() - start.time()) <= window) {
                return true;
            }
        }
        return false;
    }

    private static Optional<EntryContext> contextAt(BackupStore store, UUID player, long time) {
        return store.stateAt(player, time).map(state -> state.entry().context());
    }

    private static boolean near(EntryContext a, EntryContext b, int distance) {
        // An empty dimension on the first context never counts as near. BlockPos.closerThan is a
        // strict less-than test on distance.
        return !a.dimension().isEmpty() && a.dimension().equals(b.dimension())
                && a.pos().closerThan(b.pos(), distance);
    }

    private static String name(BackupStore store, UUID player) {
        // Unknown players get an empty name.
        PlayerInfo info = store.playerInfo(player);
        return info == null ? "" : info.name();
    }
}
