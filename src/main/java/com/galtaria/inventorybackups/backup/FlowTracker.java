/*
 * Item tosses, player death drops and pickups become FlowDraft records queued to the BackupStore
 * through submit. Tosses and death drops go through record, which also files the dropping player
 * under the item entity's UUID in the static DROPPED map. A pickup looks that UUID up and names
 * the dropper if the entry is at most fifteen minutes old.
 */
package com.galtaria.inventorybackups.backup;

import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.FlowDraft;
import com.galtaria.inventorybackups.storage.FlowType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/**
 * Records tosses, death drops and pickups of players as flows. The latest dropper of each item
 * entity is remembered for a limited time and number of entities, so a pickup can name where the
 * item came from; older or unknown drops are recorded without a source.
 */
@EventBusSubscriber(modid = "inventorybackups")
public final class FlowTracker {

    /**
     * 900,000 ms; older entries are ignored at pickup but stay in the map until evicted or
     * cleared.
     */
    private static final long REMEMBER_MILLIS = 15 * 60_000L;
    private static final int REMEMBERED = 20_000;

    /**
     * Insertion order, so a put that brings the size to 20,001 evicts the earliest-inserted drop;
     * re-putting a known entity keeps its old place.
     */
    private static final Map<UUID, Dropper> DROPPED = new LinkedHashMap<>(256, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<UUID, Dropper> eldest) {
            return size() > REMEMBERED;
        }
    };

    private FlowTracker() {}

    private record Dropper(UUID player, String name, long time) {}

    /**
     * LOWEST priority runs after other handlers, so canceled tosses are never recorded.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onToss(ItemTossEvent event) {
        if (event.getPlayer() instanceof ServerPlayer player) {
            record(player, event.getEntity(), FlowType.TOSS);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            for (ItemEntity drop : event.getDrops()) {
                record(player, drop, FlowType.DEATH_DROP);
            }
        }
    }

    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Post event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        // E.g. original 64 and current 40 gives 24 picked; zero or less means nothing was taken.
        int picked = event.getOriginalStack().getCount() - event.getCurrentStack().getCount();
        if (picked <= 0) return;

        long now = System.currentTimeMillis();
        // The entry stays after lookup, so a later partial pickup of the same entity still names
        // the dropper.
        Dropper dropper = DROPPED.get(event.getItemEntity().getUUID());
        if (dropper != null && now - dropper.time() > REMEMBER_MILLIS) {
            dropper = null;
        }
        submit(List.of(new FlowDraft(now, FlowType.PICKUP, player.getUUID(), player.getScoreboardName(),
                event.getOriginalStack().copyWithCount(picked), dimension(player),
                event.getItemEntity().blockPosition(),
                dropper == null ? null : dropper.player(),
                dropper == null ? null : dropper.name(),
                null, null)));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        DROPPED.clear();
        ContainerSessions.clear();
    }

    /**
     * One timestamp serves both the dropper entry and the flow; the copied stack keeps later
     * changes to the entity out of the draft.
     */
    private static void record(ServerPlayer player, ItemEntity entity, FlowType type) {
        ItemStack stack = entity.getItem();
        if (stack.isEmpty()) return;
        long now = System.currentTimeMillis();
        DROPPED.put(entity.getUUID(), new Dropper(player.getUUID(), player.getScoreboardName(), now));
        submit(List.of(new FlowDraft(now, type, player.getUUID(), player.getScoreboardName(),
                stack.copy(), dimension(player), entity.blockPosition(), null, null, null, null)));
    }

    /** Queues flows for storage. */
    static void submit(List<FlowDraft> drafts) {
        // Drafts are dropped when no store is open; the store receives its own ArrayList.
        BackupStore store = BackupService.store();
        if (store == null || drafts.isEmpty()) return;
        store.submitFlows(new ArrayList<>(drafts));
    }

    private static String dimension(ServerPlayer player) {
        // A dimension id such as minecraft:overworld.
        return player.level().dimension().location().toString();
    }
}
