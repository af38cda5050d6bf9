/*
 * Connects server and player events to per-player TrackedPlayer objects kept in a map keyed by
 * UUID, which are created at login and removed at logout. Each server tick asks every tracked
 * player for a capture using the configured settle, maximum delay and scan ticks. Joins, quits,
 * deaths, container opens and closes, edits and external calls build captures too. Every capture
 * goes through submit, which drops those with nothing to record and hands the rest to the store
 * owned by BackupService. Server start clears all state before starting the service; server stop
 * captures everyone still online before stopping it.
 */
package com.galtaria.inventorybackups.backup;

import com.galtaria.inventorybackups.Config;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.Capture;
import com.galtaria.inventorybackups.storage.EntryContext;
import com.galtaria.inventorybackups.storage.Trigger;
import com.galtaria.inventorybackups.ui.DeathAlerts;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/// Game-bus wiring: binds online players to TrackedPlayer instances and turns the backed-up
/// game events into captures.
@EventBusSubscriber(modid = "inventorybackups")
public final class ChangeTracker {
    /**
     * Only players added by onJoin are present, and every handler except onContainerClose's
     * session close ignores players missing from it.
     */
    private static final Map<UUID, TrackedPlayer> PLAYERS = new HashMap<>();

    private ChangeTracker() {
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Clearing before the service starts keeps players and sessions from an earlier server in
        // the same process from carrying over.
        PLAYERS.clear();
        ContainerSessions.clear();
        BackupService.start(event.getServer());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These captures must come before BackupService.stop, because submit needs the store that
        // stop closes; they always use QUIT, whatever the quit setting says.
        for (TrackedPlayer tracked : PLAYERS.values()) {
            submit(tracked.capture(Trigger.QUIT, EntryContext.of(tracked.player()), false));
        }
        PLAYERS.clear();
        BackupService.stop();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // With nobody online, the tick is not timed at all.
        if (PLAYERS.isEmpty()) {
            return;
        }
        long start = System.nanoTime();
        // now is the server's tick count, and the three limits are read from the config once per
        // tick rather than once per player.
        long now = event.getServer().getTickCount();
        long settle = Config.settleTicks();
        long maxDelay = Config.maxDelayTicks();
        long scan = Config.scanTicks();
        for (TrackedPlayer tracked : PLAYERS.values()) {
            Capture capture = tracked.tick(now, settle, maxDelay, scan);
            if (capture != null) {
                submit(capture);
            }
        }
        // The elapsed nanoseconds for the whole loop are recorded together with the number of
        // players ticked.
        PerfStats.addTick(System.nanoTime() - start, PLAYERS.size());
    }

    @SubscribeEvent
    public static void onJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        long start = System.nanoTime();
        var tracked = new TrackedPlayer(player);
        // A second login under the same UUID replaces the entry, and the old object is unbound.
        var previous = PLAYERS.put(player.getUUID(), tracked);
        if (previous != null) {
            previous.unbind();
        }
        // With join saves disabled, the join is still captured, just labelled as an ordinary
        // CHANGE.
        Trigger trigger = Config.JOIN_SAVE_ENABLED.get() ? Trigger.JOIN : Trigger.CHANGE;
        submit(tracked.capture(trigger, EntryContext.of(player), true));
        PerfStats.addEvent(System.nanoTime() - start);
    }

    @SubscribeEvent
    public static void onQuit(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // The player is removed first, so events arriving during the logout no longer find them.
        var tracked = PLAYERS.remove(player.getUUID());
        if (tracked == null) {
            return;
        }
        long start = System.nanoTime();
        Trigger trigger = Config.QUIT_SAVE_ENABLED.get() ? Trigger.QUIT : Trigger.CHANGE;
        submit(tracked.capture(trigger, EntryContext.of(player), false));
        // Unbinding happens after the capture, which still needs the bound player.
        tracked.unbind();
        PerfStats.addEvent(System.nanoTime() - start);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            var tracked = PLAYERS.get(player.getUUID());
            if (tracked != null) {
                // A respawn creates a new player object, so the tracked state is rebound to it
                // instead of being replaced.
                tracked.rebind(player);
            }
        }
    }

    /**
     * HIGHEST priority runs the freeze before other death listeners act, while onDeath at LOWEST
     * takes the capture after them.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void beforeDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            var tracked = PLAYERS.get(player.getUUID());
            if (tracked != null) {
                long start = System.nanoTime();
                tracked.freeze();
                PerfStats.addEvent(System.nanoTime() - start);
            }
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        var tracked = PLAYERS.get(player.getUUID());
        if (tracked == null) {
            return;
        }
        long start = System.nanoTime();
        Trigger trigger = Config.DEAD_SAVE_ENABLED.get() ? Trigger.DEATH : Trigger.CHANGE;
        // The localized death message becomes the entry's detail and is also the cause sent in the
        // alert.
        String cause = event.getSource().getLocalizedDeathMessage(player).getString();
        Capture capture = tracked.capture(trigger, EntryContext.of(player).withDetail(cause), false);
        submit(capture);
        // The alert reuses the capture's time and context, so it points at the same entry.
        DeathAlerts.send(player, cause, capture.time(), capture.context());
        PerfStats.addEvent(System.nanoTime() - start);
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            var tracked = PLAYERS.get(player.getUUID());
            if (tracked != null) {
                // The click is stored with the level's game time, which ContainerLocator compares
                // against the game time when a menu opens.
                tracked.rememberClick(event.getPos(), player.serverLevel().getGameTime());
            }
        }
    }

    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        var tracked = PLAYERS.get(player.getUUID());
        if (tracked == null) {
            return;
        }
        long start = System.nanoTime();
        AbstractContainerMenu menu = event.getContainer();
        // Pending changes are captured as CHANGE when any menu opens, before a session starts.
        tracked.watchMenu(menu);
        // Mod inventory screens never open a session, so their close logs nothing.
        submit(tracked.capture(Trigger.CHANGE, EntryContext.of(player), false));
        // Inventory screens return here, so ContainerSessions never sees them.
        if (ContainerLocator.isInventoryScreen(menu)) {
            PerfStats.addEvent(System.nanoTime() - start);
            return;
        }
        ContainerSessions.open(player, menu,
                ContainerLocator.locate(player, menu, tracked.clickedBlock(), tracked.clickTick()));
        PerfStats.addEvent(System.nanoTime() - start);
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        long start = System.nanoTime();
        // The session is closed before the tracked lookup, so its entry is removed even for
        // untracked players; a null location means no session was opened for this menu.
        var location = ContainerSessions.close(player, event.getContainer(), System.currentTimeMillis());
        var tracked = PLAYERS.get(player.getUUID());
        if (tracked == null || location == null) {
            return;
        }
        EntryContext context = EntryContext.of(player).withContainer(location.id(), location.pos());
        submit(tracked.capture(Trigger.CONTAINER, context, false));
        PerfStats.addEvent(System.nanoTime() - start);
    }

    /// Captures a backup for a trigger outside the tracked events. An untracked player is only
    /// captured when offline, through a one-off baseline; otherwise this returns false.
    public static boolean capture(ServerPlayer player, Trigger trigger, EntryContext context) {
        var tracked = PLAYERS.get(player.getUUID());
        if (tracked == null) {
            if (!OfflinePlayers.isOffline(player)) {
                return false;
            }
            // The temporary object is never put in the map and is unbound right after its single
            // capture.
            var once = new TrackedPlayer(player);
            submit(once.capture(trigger, context, true));
            once.unbind();
            return true;
        }
        submit(tracked.capture(trigger, context, false));
        return true;
    }

    /// Marks the target's tracked state as being edited by the given admin.
    public static void startEdit(ServerPlayer target, String admin) {
        var tracked = PLAYERS.get(target.getUUID());
        if (tracked != null) {
            tracked.startEdit(admin);
        }
    }

    /// Captures the result of an edit session: offline targets with the given editor, online
    /// ones with the admin recorded when the edit started.
    public static void endEdit(ServerPlayer target, String editor) {
        // Offline targets use the editor passed in; online targets use the admin stored by
        // startEdit, and an untracked online target records nothing.
        if (OfflinePlayers.isOffline(target)) {
            capture(target, Trigger.EDIT, EntryContext.of(target).withActor(editor));
            return;
        }
        var tracked = PLAYERS.get(target.getUUID());
        if (tracked != null) {
            String admin = tracked.endEdit();
            submit(tracked.capture(Trigger.EDIT, EntryContext.of(target).withActor(admin), false));
        }
    }

    public static int trackedPlayers() {
        return PLAYERS.size();
    }

    /// Skips captures without changes unless they are full or their trigger records unchanged
    /// state.
    private static void submit(Capture capture) {
        var store = BackupService.store();
        // For example, a CHANGE capture with no changes that is not full is dropped unless CHANGE
        // records unchanged state; every capture is also dropped when no store is open.
        boolean nothing = capture.changes().isEmpty() && !capture.full() && !capture.trigger().recordUnchanged();
        if (store != null && !nothing) {
            store.submit(capture);
        }
    }

    @Nullable
    static TrackedPlayer tracked(UUID player) {
        return PLAYERS.get(player);
    }
}
