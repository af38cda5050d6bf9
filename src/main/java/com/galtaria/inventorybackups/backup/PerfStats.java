/*
 * Static accumulators filled by package callers and read through snapshot, which copies the four
 * totals into a record that computes averages.
 */
package com.galtaria.inventorybackups.backup;

/**
 * Simple counters for the time spent tracking players and capturing backups. They are not
 * synchronized; slight races between the counters are acceptable for statistics.
 */
public final class PerfStats {

    /**
     * Shared by addTick and addEvent, so event time also counts toward the per-player-tick
     * average.
     */
    private static long trackingNanos;
    private static long playerTicks;
    private static long captures;
    private static long captureNanos;

    private PerfStats() {}

    static void addTick(long nanos, int players) {
        trackingNanos += nanos;
        playerTicks += players;
    }

    static void addEvent(long nanos) {
        trackingNanos += nanos;
    }

    static void addCapture(long nanos) {
        captures++;
        captureNanos += nanos;
    }

    public static void reset() {
        trackingNanos = 0;
        playerTicks = 0;
        captures = 0;
        captureNanos = 0;
    }

    public static Snapshot snapshot() {
        return new Snapshot(trackingNanos, playerTicks, captures, captureNanos);
    }

    public record Snapshot(long nanos, long playerTicks, long captures, long captureNanos) {

        /**
         * E.g. 5,000,000 ns over 10 player ticks gives 0.5 ms; with no ticks it returns 0 instead
         * of dividing by zero.
         */
        public double millisPerPlayerTick() {
            return playerTicks == 0 ? 0 : (nanos / 1_000_000.0) / playerTicks;
        }

        /**
         * Zero captures likewise yield 0.
         */
        public double millisPerCapture() {
            return captures == 0 ? 0 : (captureNanos / 1_000_000.0) / captures;
        }
    }
}
