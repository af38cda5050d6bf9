/*
 * Keeps one session per open menu, matched by identity and created by open and removed by close,
 * both called from ChangeTracker's container handlers. When sessions are enabled, open tallies the
 * items in the container's slots and in the player's inventory plus cursor. close tallies both
 * again and turns stacks that moved in opposite directions into PUT or TAKE flows for FlowTracker.
 * It returns the stored location so the caller can attach it to a container entry.
 */
package com.galtaria.inventorybackups.backup;

import com.galtaria.inventorybackups.Config;
import com.galtaria.inventorybackups.menu.LivePlayerMenu;
import com.galtaria.inventorybackups.menu.ReadOnlyChestMenu;
import com.galtaria.inventorybackups.storage.FlowDraft;
import com.galtaria.inventorybackups.storage.FlowType;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/// Pairs every container opening with its close: at open the container and player
/// inventories are tallied, at close the tally diff becomes item flows. The mod's own
/// viewer menus are recorded without tallies, so they produce no flows.
final class ContainerSessions {
    /**
     * Identity matching means two menus that compare equal still get separate sessions; an entry
     * stays until close or clear removes it.
     */
    private static final Map<AbstractContainerMenu, Session> OPEN = new IdentityHashMap<>();

    private ContainerSessions() {
    }

    private record Session(
            ContainerLocator.Location location, @Nullable ItemTally container, @Nullable ItemTally player) {
    }

    static void open(ServerPlayer player, AbstractContainerMenu menu, ContainerLocator.Location location) {
        // The setting is read at open, so changing it affects only sessions opened afterwards.
        boolean track = Config.CONTAINER_SESSIONS.get()
                && !(menu instanceof LivePlayerMenu)
                && !(menu instanceof ReadOnlyChestMenu);
        // Sessions without tallies still store the location, so close can return it.
        OPEN.put(menu, track
                ? new Session(location, containerTally(player, menu), playerTally(player, menu))
                : new Session(location, null, null));
    }

    static @Nullable ContainerLocator.Location close(ServerPlayer player, AbstractContainerMenu menu, long time) {
        Session session = OPEN.remove(menu);
        if (session == null) {
            return null;
        }
        // Both tallies are null only for untracked sessions, which yield a location but no flows.
        if (session.container() != null && session.player() != null) {
            FlowTracker.submit(flows(player, session, containerTally(player, menu), playerTally(player, menu), time));
        }
        return session.location();
    }

    static void clear() {
        OPEN.clear();
    }

    private static List<FlowDraft> flows(
            ServerPlayer player, Session session, ItemTally containerNow, ItemTally playerNow, long time) {
        var flows = new ArrayList<FlowDraft>();
        var location = session.location();
        // Only stack kinds that were in the container at open or at close are checked, so a change
        // only in the player's inventory gives no flow.
        for (ItemStack prototype : session.container().union(containerNow)) {
            int containerDelta = containerNow.count(prototype) - session.container().count(prototype);
            int playerDelta = playerNow.count(prototype) - session.player().count(prototype);
            FlowType type = null;
            int count = 0;
            // A flow needs opposite signs: container 10 to 4 (delta -6) with player 20 to 25
            // (delta +5) gives TAKE of 5, the smaller amount; an unmatched item is not attributed,
            // and same-sign or zero deltas record nothing.
            if (containerDelta > 0 && playerDelta < 0) {
                // Moved from the player into the container.
                type = FlowType.PUT;
                count = Math.min(containerDelta, -playerDelta);
            } else if (containerDelta < 0 && playerDelta > 0) {
                type = FlowType.TAKE;
                count = Math.min(-containerDelta, playerDelta);
            }
            if (type != null) {
                // The flow carries the player's dimension and block position, plus the container
                // id and position from the session.
                flows.add(new FlowDraft(
                        time, type,
                        player.getUUID(), player.getScoreboardName(),
                        prototype.copyWithCount(count),
                        player.level().dimension().location().toString(),
                        player.blockPosition(),
                        null, null,
                        location.id(), location.pos()));
            }
        }
        return flows;
    }

    /**
     * Slots backed by the player's inventory or ender chest are left out, so they never count as
     * container contents.
     */
    private static ItemTally containerTally(ServerPlayer player, AbstractContainerMenu menu) {
        var tally = new ItemTally();
        for (Slot slot : menu.slots) {
            if (!ContainerLocator.isPlayerSlot(player, slot)) {
                tally.add(slot.getItem());
            }
        }
        return tally;
    }

    /// The cursor stack still belongs to the player, so it counts towards their tally.
    private static ItemTally playerTally(ServerPlayer player, AbstractContainerMenu menu) {
        var tally = new ItemTally();
        Inventory inventory = player.getInventory();
        // Every index of the player's inventory container is counted; the ender chest is not part
        // of this tally.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            tally.add(inventory.getItem(i));
        }
        tally.add(menu.getCarried());
        return tally;
    }
}
