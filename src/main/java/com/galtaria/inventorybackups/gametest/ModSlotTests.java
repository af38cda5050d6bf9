package com.galtaria.inventorybackups.gametest;

import com.galtaria.inventorybackups.backup.BackupKind;
import com.galtaria.inventorybackups.backup.ChangeTracker;
import com.galtaria.inventorybackups.backup.Restorer;
import com.galtaria.inventorybackups.compat.ModSlots;
import com.galtaria.inventorybackups.compat.SlotProvider;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.Entry;
import com.galtaria.inventorybackups.storage.EntryContext;
import com.galtaria.inventorybackups.storage.SlotKeys;
import com.galtaria.inventorybackups.storage.StateView;
import com.galtaria.inventorybackups.storage.Trigger;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Proves that items in slots added by another mod travel through the backup
 * pipeline like the vanilla slots do: recorded in snapshots, shown in the
 * preview, restored together with the other slots, and moved to the inventory
 * (never deleted) when a slot of the backup does not exist anymore.
 *
 * <p>The test registers its own {@link SlotProvider}, backed by a map that the
 * tests control.
 */
@GameTestHolder("inventorybackups")
@PrefixGameTestTemplate(false)
public final class ModSlotTests {
    /**
     * Game test timeout in ticks; 400 ticks is 20 seconds at the normal 20 ticks per second.
     */
    private static final int TIMEOUT = 400;

    /** One instance for the whole run: every test registers the same provider. */
    private static final TestSlots SLOTS = new TestSlots();

    static {
        // A static block runs once when the class loads, so the provider and the death listener
        // are registered a single time and shared by all tests. Tests keep apart only through
        // their own player UUIDs.
        ModSlots.addProvider(SLOTS);
        // A death clears the slots of players that ask for it, like vanilla
        // clears its own slots.
        NeoForge.EVENT_BUS.addListener(EventPriority.NORMAL, LivingDeathEvent.class, event -> {
            // Only players that opted in are cleared, so a death in one test leaves the slots of
            // other tests untouched.
            if (SLOTS.clearOnDeath.contains(event.getEntity().getUUID())) {
                SLOTS.players.getOrDefault(event.getEntity().getUUID(), Map.of())
                        .replaceAll((key, stack) -> ItemStack.EMPTY);
            }
        });
    }

    private ModSlotTests() {
    }

    /**
     * Package-private so other test classes can give a player mod slots through the shared
     * provider.
     */
    static void giveSlots(UUID player, int count) {
        SLOTS.give(player, count);
    }

    /** Key to number mapping is handed out once and stays stable across restarts. */
    @GameTest(template = "empty")
    public static void slotNumbersAreStable(GameTestHelper helper) {
        BackupStore store = TestStores.create(helper);
        BackupStore reopened = null;
        try {
            SlotKeys keys = store.slotKeys();
            // number() hands out a number on first use, starting at 3000 in request order: ring
            // gets 3000, hat 3001, and a later key 3002.
            int ring = keys.number("curios:ring/0");
            int hat = keys.number("accessories:hat/0");

            helper.assertTrue(ring == 3000 && hat == 3001,
                    "Numbers not handed out in order");
            helper.assertTrue(keys.number("curios:ring/0") == ring, "Number of a known slot changed");
            // find() only looks up and never hands out a number; an unknown key gives -1.
            helper.assertTrue(keys.find("toolbelt:belt") == -1, "Unknown slot found");
            // The store is closed before reopening on the same root, so the reopened store can
            // only know the numbers from what was written to disk.
            store.close();

            // Numbers are part of the on-disk data: a slot is still the slot it
            // has been from the first snapshot, even after a server restart.
            reopened = new BackupStore(store.root(), helper.getLevel().registryAccess(), () -> 4);
            SlotKeys loaded = reopened.slotKeys();
            helper.assertTrue(loaded.find("accessories:hat/0") == hat, "Numbers lost on restart");
            helper.assertTrue("curios:ring/0".equals(loaded.key(ring)), "Key of a number lost on restart");
            // A new key continues after the numbers already handed out.
            helper.assertTrue(loaded.number("toolbelt:belt") == 3002, "Number handed out twice");
        } finally {
            if (reopened != null) {
                reopened.close();
            }
            TestStores.delete(store);
        }
        helper.succeed();
    }

    /**
     * Mod slots are part of the snapshots: recorded, restored over a different
     * item and cleared when the backup holds nothing for that slot.
     */
    @GameTest(template = "empty", timeoutTicks = TIMEOUT)
    public static void modSlotsAreRecordedAndRestored(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.join(helper);
        UUID uuid = player.getUUID();
        SLOTS.give(uuid, 2);

        // A one-element array lets the sequence lambdas pass the snapshot along, since captured
        // locals must be effectively final.
        StateView[] saved = new StateView[1];
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(!TestPlayers.entries(uuid).isEmpty(), "No join entry"))
                .thenExecute(() -> SLOTS.players.get(uuid).put("charm/1", new ItemStack(Items.TOTEM_OF_UNDYING)))
                .thenWaitUntil(() -> {
                    // Re-read every tick until an entry with the change exists; the failing assert
                    // makes thenWaitUntil retry.
                    saved[0] = latest(uuid);
                    helper.assertTrue(itemInSlot(saved[0], "test:charm/1").is(Items.TOTEM_OF_UNDYING),
                            "Mod slot change not recorded");
                })
                .thenExecute(() -> {
                    // Current state: the slot holds something else, the other one
                    // holds something that was not there back then and must be
                    // gone too.
                    SLOTS.players.get(uuid).put("charm/1", new ItemStack(Items.DIRT));
                    // charm/0 was empty when the snapshot was taken, so the restore has to empty
                    // it again, not keep the stick.
                    SLOTS.players.get(uuid).put("charm/0", new ItemStack(Items.STICK));

                    Restorer.restore(player, saved[0], true, false, "Admin");

                    helper.assertTrue(SLOTS.players.get(uuid).get("charm/1").is(Items.TOTEM_OF_UNDYING),
                            "Mod slot not restored");
                    helper.assertTrue(SLOTS.players.get(uuid).get("charm/0").isEmpty(),
                            "Newer item kept in a mod slot");
                    TestPlayers.leave(helper, player);
                })
                .thenSucceed();
    }

    /**
     * A backup with more mod slots than the current player has must not delete
     * anything: items of missing slots go to the main inventory.
     */
    @GameTest(template = "empty", timeoutTicks = TIMEOUT)
    public static void itemsOfMissingSlotsGoToTheInventory(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.join(helper);
        UUID uuid = player.getUUID();
        // Three slots, charm/0 to charm/2; the shell goes in the last one, which a later shrink
        // removes.
        SLOTS.give(uuid, 3);
        SLOTS.players.get(uuid).put("charm/2", new ItemStack(Items.NAUTILUS_SHELL));

        StateView[] saved = new StateView[1];
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(!TestPlayers.entries(uuid).isEmpty(), "No join entry"))
                .thenExecute(() -> ChangeTracker.capture(player, Trigger.COMMAND, EntryContext.of(player)))
                .thenWaitUntil(() -> {
                    saved[0] = latest(uuid);
                    helper.assertTrue(itemInSlot(saved[0], "test:charm/2").is(Items.NAUTILUS_SHELL),
                            "Snapshot misses the mod slot");
                })
                .thenExecute(() -> {
                    // Fewer mod slots right now: the backup has a slot that does
                    // not exist here anymore.
                    SLOTS.give(uuid, 1);

                    Restorer.restore(player, saved[0], true, false, "Admin");

                    helper.assertTrue(player.getInventory().contains(new ItemStack(Items.NAUTILUS_SHELL)),
                            "Item of a missing slot lost");
                    TestPlayers.leave(helper, player);
                })
                .thenSucceed();
    }

    /**
     * Death events clear mod slots like vanilla: the recorded death snapshot
     * must still hold what the player had before dying.
     */
    @GameTest(template = "empty", timeoutTicks = TIMEOUT)
    public static void deathsKeepModSlots(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.join(helper);
        UUID uuid = player.getUUID();
        SLOTS.give(uuid, 1);
        SLOTS.clearOnDeath.add(uuid);

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(!TestPlayers.entries(uuid).isEmpty(), "No join entry"))
                .thenExecute(() -> {
                    SLOTS.players.get(uuid).put("charm/0", new ItemStack(Items.HEART_OF_THE_SEA));
                    // The death event fires inside kill(), so the listener has already emptied the
                    // slot by the next line. This check proves that the death snapshot below is
                    // taken from a state that vanilla-style clearing changes.
                    player.kill();
                    helper.assertTrue(SLOTS.players.get(uuid).get("charm/0").isEmpty(),
                            "Test listener did not empty the slot");
                })
                .thenWaitUntil(() -> {
                    // A missing death entry throws an assert exception, so the wait retries until
                    // the entry is stored.
                    Entry death = TestPlayers.entries(uuid).stream()
                            .filter(entry -> entry.trigger() == Trigger.DEATH)
                            .findFirst()
                            .orElseThrow(() -> new GameTestAssertException("No death entry"));
                    BackupStore store = TestPlayers.store();
                    // Store reads go through call(); join() waits for the result.
                    StateView state = store.call(() -> store.stateAt(uuid, death.time())).join().orElseThrow();
                    helper.assertTrue(itemInSlot(state, "test:charm/0").is(Items.HEART_OF_THE_SEA),
                            "Mod slot missing from the death");
                })
                .thenExecute(() -> {
                    // Opt out again, so the shared listener does not clear this player's slots
                    // after the test.
                    SLOTS.clearOnDeath.remove(uuid);
                    TestPlayers.leave(helper, player);
                })
                .thenSucceed();
    }

    /** The inventory preview shows mod slots after the vanilla slots. */
    @GameTest(template = "empty", timeoutTicks = TIMEOUT)
    public static void previewShowsModSlots(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.join(helper);
        UUID uuid = player.getUUID();
        SLOTS.give(uuid, 1);
        SLOTS.players.get(uuid).put("charm/0", new ItemStack(Items.ECHO_SHARD));

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(
                        itemInSlot(latest(uuid), "test:charm/0").is(Items.ECHO_SHARD),
                        "Join entry misses the mod slot"))
                .thenExecute(() -> {
                    StateView state = latest(uuid);
                    var preview = BackupKind.INVENTORY.preview(state.items());
                    // The vanilla player inventory has 41 slots (36 main, 4 armor, offhand) at
                    // indexes 0 to 40, so the first mod slot lands at 41.
                    helper.assertTrue(preview.get(41).is(Items.ECHO_SHARD),
                            "Mod slot not in the preview");
                    TestPlayers.leave(helper, player);
                })
                .thenSucceed();
    }

    private static ItemStack itemInSlot(StateView state, String key) {
        // find() rather than number() keeps lookups from handing out numbers; a key never seen
        // gives an empty stack.
        int number = TestPlayers.store().slotKeys().find(key);
        return number < 0 ? ItemStack.EMPTY : state.items().getOrDefault(number, ItemStack.EMPTY);
    }

    private static StateView latest(UUID player) {
        BackupStore store = TestPlayers.store();
        // Throwing an assert exception, not another exception, lets a surrounding thenWaitUntil
        // keep retrying.
        return store.call(() -> store.latest(player)).join()
                .orElseThrow(() -> new GameTestAssertException("No state stored"));
    }

    /** Provider backed by a plain map, so player data is fully under test control. */
    private static final class TestSlots implements SlotProvider {
        final Map<UUID, Map<String, ItemStack>> players = new ConcurrentHashMap<>();
        final Set<UUID> clearOnDeath = ConcurrentHashMap.newKeySet();

        void give(UUID player, int count) {
            Map<String, ItemStack> slots = players.computeIfAbsent(player, key -> new ConcurrentHashMap<>());
            // Slots at or above the new count are dropped together with their items. Giving 1
            // after 3 leaves only charm/0.
            slots.keySet().removeIf(key -> SlotProvider.indexed(key).index() >= count);
            for (int i = 0; i < count; i++) {
                // putIfAbsent keeps the items of slots that remain; new slots start empty.
                slots.putIfAbsent("charm/" + i, ItemStack.EMPTY);
            }
        }

        @Override
        public String id() {
            // Stored keys are this id followed by the slot key, as in "test:charm/0".
            return "test";
        }

        @Override
        public boolean available() {
            return true;
        }

        @Override
        public void read(Player player, BiConsumer<String, ItemStack> consumer) {
            Map<String, ItemStack> slots = players.get(player.getUUID());
            if (slots != null) {
                // Sorting makes the read order fixed. It is string order, so charm/10 would come
                // before charm/2.
                slots.entrySet().stream()
                        .sorted(Map.Entry.comparingByKey())
                        .forEach(entry -> consumer.accept(entry.getKey(), entry.getValue()));
            }
        }

        @Override
        public ItemStack get(Player player, String key) {
            Map<String, ItemStack> slots = players.get(player.getUUID());
            // An unknown player or slot gives an empty stack, never null.
            return slots == null ? ItemStack.EMPTY : slots.getOrDefault(key, ItemStack.EMPTY);
        }

        @Override
        public boolean set(Player player, String key, ItemStack stack) {
            Map<String, ItemStack> slots = players.get(player.getUUID());
            // Refusing a slot that does not exist is what forces the restorer to move that item
            // into the inventory.
            if (slots == null || !slots.containsKey(key)) {
                return false;
            }
            slots.put(key, stack);
            return true;
        }
    }
}
