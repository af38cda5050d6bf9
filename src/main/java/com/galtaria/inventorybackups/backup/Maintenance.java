/*
 * Server start runs a retention sweep and schedules the next one at the current tick plus the
 * configured interval. Each post-tick check compares the tick count to nextRun, reschedules first
 * and then sweeps. Each sweep builds a policy from config, hands Retention.run and an index prune
 * to the store's execute, and logs a summary only when files changed.
 */
package com.galtaria.inventorybackups.backup;

import com.galtaria.inventorybackups.Config;
import com.galtaria.inventorybackups.InventoryBackups;
import com.galtaria.inventorybackups.index.ItemIndex;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.Retention;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Runs the retention sweep when the server starts and then every configured interval, and logs
 * what it removed.
 */
@EventBusSubscriber(modid = "inventorybackups")
public final class Maintenance {

    private static long nextRun;

    private Maintenance() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        runRetention();
        // E.g. 60 minutes gives 60 × 60 × 20 = 72,000 ticks, counting 20 ticks per second.
        nextRun = event.getServer().getTickCount() + intervalTicks();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() < nextRun) return;
        nextRun = event.getServer().getTickCount() + intervalTicks();
        runRetention();
    }

    /** The policy built from the current config. */
    public static Retention.Policy policy() {
        // Megabyte budgets become bytes, e.g. 100 MB is 104,857,600; the 1024L factor keeps the
        // product in long.
        return Retention.Policy.ofDays(
                Config.KEEP_ALL_HOURS.get(),
                Config.HOURLY_DAYS.get(),
                Config.RETENTION_DAYS.get(),
                Config.IMPORTANT_DAYS.get(),
                Config.PLAYER_BUDGET_MB.get() * 1024L * 1024L,
                Config.TOTAL_BUDGET_MB.get() * 1024L * 1024L,
                Config.KEYFRAME_INTERVAL.get());
    }

    private static void runRetention() {
        BackupStore store = BackupService.store();
        if (store == null) return;

        Retention.Policy policy = policy();
        ItemIndex index = BackupService.index();

        store.execute(() -> {
            long start = System.currentTimeMillis();
            Retention.Result result = Retention.run(store, policy, start);
            // The index uses the sweep's start time, so its cutoff is start minus policy.daily().
            if (index != null) index.prune(start - policy.daily());
            // Runs that thinned or deleted nothing stay out of the log.
            if (result.rewritten() + result.deleted() > 0) {
                InventoryBackups.LOGGER.info(
                        "Backup retention: thinned {} files, deleted {}, removed {} entries, freed {} KiB in {} ms",
                        result.rewritten(), result.deleted(), result.entriesRemoved(),
                        result.bytesFreed() / 1024, System.currentTimeMillis() - start);
            }
        });
    }

    private static long intervalTicks() {
        // The cast comes first so the multiplication is done in long.
        return (long) Config.CLEANUP_INTERVAL_MINUTES.get() * 60 * 20;
    }
}
