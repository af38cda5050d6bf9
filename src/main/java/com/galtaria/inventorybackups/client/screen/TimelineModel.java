package com.galtaria.inventorybackups.client.screen;

import com.galtaria.inventorybackups.client.ClientConfig;
import com.galtaria.inventorybackups.network.EntryRow;
import com.galtaria.inventorybackups.network.Payloads;
import com.galtaria.inventorybackups.network.PlayerRow;
import com.galtaria.inventorybackups.storage.Trigger;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * Everything the review UI holds about the selected player: the visible range,
 * the entries in it, the states fetched for them, and both compare bases.
 */
final class TimelineModel {

    enum Base {
        /** The state before the selected entry. */
        PREVIOUS,
        /** A pinned entry. */
        A,
        B
    }

    static final long MINUTE = 60_000;
    static final long HOUR = 60 * MINUTE;
    static final long DAY = 24 * HOUR;
    /** The tightest zoom. */
    static final long MIN_SPAN = 10 * MINUTE;
    static final long MAX_SPAN = 365 * DAY;

    private static final int CACHED_STATES = 64;

    @Nullable PlayerRow player;

    /** The visible range in ms. Span 0 means the whole history. */
    long span = DAY;
    long from;
    long to;

    List<EntryRow> entries = List.of();
    /**
     * A first of 0 is treated as no history by centerOn and fit.
     */
    long first;
    long last;
    boolean truncated;
    boolean loading;

    /** Index into {@link #entries} of the entry whose state is shown. */
    int index = -1;
    @Nullable Long pinA;
    @Nullable Long pinB;
    Base base = Base.PREVIOUS;

    /** Fetched states by entry time; the least recently used is dropped past {@link #CACHED_STATES}. */
    final Map<Long, Payloads.StateResponse> states = new LinkedHashMap<>(CACHED_STATES, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, Payloads.StateResponse> eldest) {
            return size() > CACHED_STATES;
        }
    };

    /**
     * from and to are left unchanged.
     */
    void reset(PlayerRow player) {
        this.player = player;
        entries = List.of();
        index = -1;
        pinA = null;
        pinB = null;
        base = Base.PREVIOUS;
        states.clear();
        first = 0;
        last = 0;
        span = spanOf(ClientConfig.DEFAULT_ZOOM.get());
    }

    static long spanOf(ClientConfig.Zoom zoom) {
        return switch (zoom) {
            case HOUR -> HOUR;
            case DAY -> DAY;
            case WEEK -> 7 * DAY;
            case ALL -> 0;
        };
    }

    void centerOn(long time) {
        long now = System.currentTimeMillis();
        if (span <= 0) {
            from = first > 0 ? first - MINUTE : now - DAY;
            to = Math.max(last, now);
            return;
        }
        // Centred on the given time, but never reaching more than a minute past now.
        to = Math.min(now + MINUTE, time + span / 2);
        from = to - span;
        if (time < from) {
            from = time - span / 2;
            to = from + span;
        }
    }

    /**
     * Frames the whole history, padded, if it covers less than a quarter of the view.
     */
    boolean fit() {
        long history = last - first;
        // For 30 minutes of history under a one-day span, pad is 3 minutes and the span becomes 36
        // minutes. This bypasses MIN_SPAN: a single instant gives 2 minutes.
        if (first > 0 && span > 0 && history < span / 4) {
            long pad = Math.max(MINUTE, history / 10);
            from = first - pad;
            to = last + pad;
            span = to - from;
            return true;
        }
        return false;
    }

    /** Zooms around a time so that it keeps its place in the view. */
    void zoom(double factor, long anchor) {
        long current = to - from;
        long next = Math.max(MIN_SPAN, Math.min(MAX_SPAN, (long) (current * factor)));
        // A zero or negative span zooms about the middle. With from 0, to 1000, anchor 250 and
        // factor 2, the new range is -250 to 1750 and the anchor stays a quarter in.
        double ratio = current <= 0 ? 0.5 : (anchor - from) / (double) current;
        from = anchor - (long) (next * ratio);
        to = from + next;
        span = next;
    }

    /** Pans by a fraction of the span. Negative moves back in time. */
    void pan(double fraction) {
        long delta = (long) ((to - from) * fraction);
        long now = System.currentTimeMillis();
        // Forward panning stops with to one minute past now. Backward panning is unbounded.
        if (to + delta > now + MINUTE) {
            delta = now + MINUTE - to;
        }
        from += delta;
        to += delta;
    }

    void setEntries(Payloads.TimelineResponse response) {
        // Read before entries is replaced.
        long keep = selectedTime();
        entries = response.entries();
        first = response.first();
        last = response.last();
        truncated = response.truncated();

        // Keep what was selected across a refresh; with nothing selected, take the newest.
        if (keep != Long.MIN_VALUE) {
            // If every entry is now later than the old one, this gives -1 and the check below
            // takes the oldest.
            index = indexAtOrBefore(keep);
        } else {
            index = entries.size() - 1;
        }
        if (index < 0 && !entries.isEmpty()) {
            index = 0;
        }
    }

    @Nullable EntryRow selected() {
        return index >= 0 && index < entries.size() ? entries.get(index) : null;
    }

    long selectedTime() {
        EntryRow entry = selected();
        return entry == null ? Long.MIN_VALUE : entry.time();
    }

    /**
     * Entries must be sorted by ascending time, since the scan stops at the first later one.
     * Returns -1 if none qualify.
     */
    int indexAtOrBefore(long time) {
        int best = -1;
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).time() <= time) {
                best = i;
            } else {
                break;
            }
        }
        return best;
    }

    /**
     * Ties keep the earlier entry. Returns -1 for an empty list.
     */
    int nearest(long time) {
        int best = -1;
        long bestDelta = Long.MAX_VALUE;
        for (int i = 0; i < entries.size(); i++) {
            long delta = Math.abs(entries.get(i).time() - time);
            if (delta < bestDelta) {
                bestDelta = delta;
                best = i;
            }
        }
        return best;
    }

    /**
     * Wraps to the newest death when none is earlier. This may return the selected index itself.
     */
    int previousDeath() {
        for (int i = index - 1; i >= 0; i--) {
            if (entries.get(i).trigger() == Trigger.DEATH) {
                return i;
            }
        }
        for (int i = entries.size() - 1; i >= 0; i--) {
            if (entries.get(i).trigger() == Trigger.DEATH) {
                return i;
            }
        }
        return -1;
    }

    @Nullable Payloads.StateResponse current() {
        EntryRow entry = selected();
        return entry == null ? null : states.get(entry.time());
    }

    @Nullable Long baseTime() {
        return switch (base) {
            case PREVIOUS -> null;
            case A -> pinA;
            case B -> pinB;
        };
    }

    /**
     * The items the current state is compared against. Null while the current
     * state or a pinned base has not been fetched yet.
     */
    @Nullable Int2ObjectMap<ItemStack> baseItems() {
        Payloads.StateResponse shown = current();
        if (shown == null) {
            return null;
        }
        Long pin = baseTime();
        if (pin == null) {
            // With no previous state, comparison is against an empty inventory, so every item
            // reads as new.
            return shown.previous() == null ? new Int2ObjectOpenHashMap<>() : shown.previousItems();
        }
        Payloads.StateResponse pinned = states.get(pin);
        return pinned == null ? null : pinned.items();
    }

    @Nullable EntryRow entryAt(long time) {
        for (EntryRow entry : entries) {
            if (entry.time() == time) {
                return entry;
            }
        }
        return null;
    }
}
