/*
 * Game tests for the search layer over a temporary BackupStore. One test checks how query strings
 * and durations are parsed. The other scripts a history of captures and flows for several players,
 * then asks SearchService about holders, trail links, time windows and a container's history. The
 * store test creates its store through TestStores, loads an ItemIndex and registers it as a
 * listener before submitting anything, and waits with awaitIdle before any search runs inside
 * store.call. The store is deleted in a finally block, and two helpers build captures and flow
 * drafts that share one world and one chest position.
 */
package com.galtaria.inventorybackups.gametest;

import com.galtaria.inventorybackups.command.SearchCommands;
import com.galtaria.inventorybackups.index.ItemIndex;
import com.galtaria.inventorybackups.index.ItemKeys;
import com.galtaria.inventorybackups.index.SearchQuery;
import com.galtaria.inventorybackups.index.SearchResult;
import com.galtaria.inventorybackups.index.SearchService;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.Capture;
import com.galtaria.inventorybackups.storage.EntryContext;
import com.galtaria.inventorybackups.storage.Flow;
import com.galtaria.inventorybackups.storage.FlowDraft;
import com.galtaria.inventorybackups.storage.FlowType;
import com.galtaria.inventorybackups.storage.ItemCodec;
import com.galtaria.inventorybackups.storage.Trigger;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.List;
import java.util.OptionalLong;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Searching the backup history: finding holders, reconstructing moves between players and into
 * containers, container histories, durations and the query language.
 */
@GameTestHolder("inventorybackups")
@PrefixGameTestTemplate(false)
public final class SearchTests {
    /**
     * Base time in milliseconds; every scripted event is an offset from it, so gaps such as the
     * 3,000 ms probable handover are exact differences of these offsets.
     */
    private static final long T0 = 1_760_000_000_000L;
    /**
     * Dimension id written into every capture context and every flow, and the one containerHistory
     * is queried with at the end.
     */
    private static final String WORLD = "minecraft:overworld";
    /**
     * The single chest position: flow() stamps it on every draft as the event position, and on PUT
     * and TAKE drafts also as the container position.
     */
    private static final BlockPos CHEST = new BlockPos(10, 64, 10);

    private SearchTests() {
    }

    @GameTest(template = "empty")
    public static void queriesAndDurationsParse(GameTestHelper helper) {
        // A bare word becomes an ITEM query with the minecraft namespace added, and after name:
        // the text is trimmed and lowercased, so "name: Excalibur" equals "excalibur".
        helper.assertTrue(new SearchQuery(SearchQuery.Kind.ITEM, "minecraft:diamond").equals(SearchQuery.parse("diamond")),
                "Item query");
        helper.assertTrue(new SearchQuery(SearchQuery.Kind.NAME, "excalibur").equals(SearchQuery.parse("name: Excalibur")),
                "Name query");
        // An enchantment id gets the same default namespace as an item id.
        helper.assertTrue(new SearchQuery(SearchQuery.Kind.ENCHANTMENT, "minecraft:sharpness").equals(SearchQuery.parse("ench:sharpness")),
                "Enchantment query");
        // A leading # selects a fingerprint query, and the hex is lowercased, so "#1A2B" equals
        // "1a2b".
        helper.assertTrue(new SearchQuery(SearchQuery.Kind.FINGERPRINT, "1a2b").equals(SearchQuery.parse("#1A2B")),
                "Fingerprint query");
        // Both empty input and a fingerprint with non-hex characters must give null rather than a
        // query.
        helper.assertTrue(SearchQuery.parse("") == null && SearchQuery.parse("#xyz") == null, "Garbage accepted");

        // A day is 86,400,000 ms, so "3d" must give 259,200,000.
        helper.assertTrue(SearchCommands.Durations.parse("3d").equals(OptionalLong.of(3 * 86_400_000L)),
                "Duration not parsed");
        // An empty string is accepted as a zero duration, not rejected.
        helper.assertTrue(SearchCommands.Durations.parse("").equals(OptionalLong.of(0L)), "Empty duration");
        // An unknown unit and a negative amount must both give an empty OptionalLong.
        helper.assertTrue(SearchCommands.Durations.parse("5x").isEmpty()
                && SearchCommands.Durations.parse("-1d").isEmpty(), "Bad duration");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void searchFindsHoldersAndTransfers(GameTestHelper helper) {
        BackupStore store = TestStores.create(helper);
        try {
            ItemIndex index = new ItemIndex(store.root().resolve("index.dat"), store.registries());
            // The index is loaded or rebuilt through store.execute and registered as a listener
            // before anything is submitted, so every capture and flow below reaches it.
            store.execute(() -> index.loadOrRebuild(store));
            store.addListener(index);

            UUID alice = UUID.randomUUID();
            UUID bob = UUID.randomUUID();
            UUID carol = UUID.randomUUID();
            UUID dave = UUID.randomUUID();

            // The custom names are what the name: queries match: "Crown of Spawn" contains
            // "crown", and both "Relic" and "Relic Blade" contain "relic".
            ItemStack crown = new ItemStack(Items.GOLDEN_HELMET);
            crown.set(DataComponents.CUSTOM_NAME, Component.literal("Crown of Spawn"));
            ItemStack relic = new ItemStack(Items.TOTEM_OF_UNDYING);
            relic.set(DataComponents.CUSTOM_NAME, Component.literal("Relic"));

            // Alice holds the crown from the start until 1s later, when she puts it in the chest ...
            store.submit(capture(alice, "Alice", T0, Trigger.JOIN, true, new BlockPos(0, 64, 0),
                    TestStores.slots(0, crown)));
            // The PUT flow and the capture that empties Alice's slot 0 share the time T0 + 1,000,
            // so the item leaving her inventory lines up with its arrival in the chest.
            store.submitFlows(List.of(flow(T0 + 1_000, FlowType.PUT, alice, "Alice", crown, null, null)));
            // A capture with full set to false lists only the changed slot, here slot 0 emptied.
            store.submit(capture(alice, "Alice", T0 + 1_000, Trigger.CONTAINER, false, new BlockPos(0, 64, 0),
                    TestStores.slots(0, ItemStack.EMPTY)));
            // Bob's TAKE and his first capture, which shows the crown in slot 3, both happen at T0
            // + 5,000.
            store.submitFlows(List.of(flow(T0 + 5_000, FlowType.TAKE, bob, "Bob", crown, null, null)));
            // ... and Bob takes it back out of the chest 4 seconds later.
            store.submit(capture(bob, "Bob", T0 + 5_000, Trigger.JOIN, true, new BlockPos(1, 64, 0),
                    TestStores.slots(3, crown)));

            // The TOSS and the PICKUP are one second apart and both carry four emeralds, and the
            // PICKUP names Carol as its source.
            store.submitFlows(List.of(
                    flow(T0 + 7_000, FlowType.TOSS, carol, "Carol", new ItemStack(Items.EMERALD, 4), null, null),
                    flow(T0 + 8_000, FlowType.PICKUP, dave, "Dave", new ItemStack(Items.EMERALD, 4), carol, "Carol")));

            // Dave picks up a relic whose holder disappears: a probable handover.
            store.submit(capture(carol, "Carol", T0 + 10_000, Trigger.JOIN, true, new BlockPos(100, 70, 100),
                    TestStores.slots(1, relic)));
            // Carol's relic slot empties at T0 + 20,000 and Dave shows the relic at T0 + 23,000,
            // about three blocks away, which is the 3,000 ms gap checked below.
            store.submit(capture(carol, "Carol", T0 + 20_000, Trigger.CHANGE, false, new BlockPos(100, 70, 100),
                    TestStores.slots(1, ItemStack.EMPTY)));
            store.submit(capture(dave, "Dave", T0 + 23_000, Trigger.JOIN, true, new BlockPos(103, 70, 101),
                    TestStores.slots(2, relic)));
            // A relic sword leaves Erin and, 3,000 ms later and a few blocks away, the relic totem
            // appears with Frank: different items, so no probable handover.
            UUID erin = UUID.randomUUID();
            UUID frank = UUID.randomUUID();
            ItemStack sword = new ItemStack(Items.IRON_SWORD);
            sword.set(DataComponents.CUSTOM_NAME, Component.literal("Relic Blade"));
            store.submit(capture(erin, "Erin", T0 + 25_000, Trigger.JOIN, true, new BlockPos(200, 70, 200),
                    TestStores.slots(0, sword)));
            store.submit(capture(erin, "Erin", T0 + 30_000, Trigger.CHANGE, false, new BlockPos(200, 70, 200),
                    TestStores.slots(0, ItemStack.EMPTY)));
            // The sword and the totem both match name:relic, and their gap and distance mirror
            // Carol and Dave, so only the differing item types keep Erin out of the trail.
            store.submit(capture(frank, "Frank", T0 + 33_000, Trigger.JOIN, true, new BlockPos(203, 70, 201),
                    TestStores.slots(0, relic)));
            // Every search below must see all submissions, so the test waits for the store to go
            // idle first.
            store.awaitIdle();

            // Only the fourth argument differs in the later Options, set to T0 + 500 and T0 +
            // 2,000 for the time-window checks.
            SearchService.Options options = new SearchService.Options(null, 0, 0, 0, 100,
                    15_000L, 24);
            SearchResult byName = store.call(() -> SearchService.search(
                    store, index, SearchQuery.parse("name:crown"), options)).join();
            // The crown passed through two inventories and a chest but must still count as one
            // item.
            helper.assertTrue(byName.items().size() == 1, "Crown not found by name");
            // Bob must come first and still hold the crown; the second holder, Alice, must no
            // longer hold it.
            helper.assertTrue(byName.holders().size() == 2
                            && byName.holders().get(0).player().equals(bob) && byName.holders().get(0).holdsNow()
                            && !byName.holders().get(1).holdsNow(),
                    "Holders wrong: " + byName.holders());
            // No flow moves the crown directly between players, so the Alice-to-Bob link can only
            // come from pairing her PUT with his TAKE on the same chest.
            SearchResult.TrailLink viaChest = byName.trail().stream()
                    .filter(l -> l.kind() == SearchResult.LinkKind.CONTAINER).findFirst().orElse(null);
            helper.assertTrue(viaChest != null && alice.equals(viaChest.from()) && bob.equals(viaChest.to()),
                    "Chest link missing");

            // A fingerprint pins down the exact item instance.
            String fingerprint = ItemKeys.of(
                    ItemCodec.encode(store.registries(), crown).tag(), store.registries()).fingerprintKey();
            // The fingerprint is built from the crown's encoded tag in the same way as the index
            // key, and its first two characters are cut off before the query is made.
            SearchResult traced = store.call(() -> SearchService.search(
                    store, index, SearchQuery.fingerprint(fingerprint.substring(2)), options)).join();
            // The fingerprint search must find the same two holders as the name search.
            helper.assertTrue(traced.holders().size() == 2, "Trace by fingerprint failed");

            // Carol tossed four emeralds and Dave picked them up: a drop handover.
            SearchResult emeralds = store.call(() -> SearchService.search(
                    store, index, SearchQuery.parse("emerald"), options)).join();
            // The link must carry Carol as from and Dave as to, with count 4, the size of the
            // tossed and picked-up stack.
            helper.assertTrue(emeralds.trail().stream().anyMatch(l -> l.kind() == SearchResult.LinkKind.DROP
                            && carol.equals(l.from()) && dave.equals(l.to()) && l.count() == 4),
                    "Drop link missing: " + emeralds.trail());

            // Carol's relic vanished and Dave's appeared: a probable handover.
            SearchResult relics = store.call(() -> SearchService.search(
                    store, index, SearchQuery.parse("name:relic"), options)).join();
            // gapMillis must be exactly T0 + 23,000 minus T0 + 20,000, that is 3,000.
            helper.assertTrue(relics.trail().stream().anyMatch(l -> l.kind() == SearchResult.LinkKind.PROBABLE
                            && carol.equals(l.from()) && dave.equals(l.to()) && l.gapMillis() == 3_000),
                    "Probable link missing: " + relics.trail());
            helper.assertTrue(relics.trail().stream().noneMatch(l -> erin.equals(l.from())),
                    "Changes of different items paired: " + relics.trail());

            // Time windows: before Alice put the crown in the chest, Alice held it.
            SearchService.Options before = new SearchService.Options(null, 0, 0, T0 + 500, 100,
                    15_000L, 24);
            // At T0 + 500 only Alice's join capture exists, so she must be the sole holder.
            SearchResult early = store.call(() -> SearchService.search(
                    store, index, SearchQuery.parse("name:crown"), before)).join();
            helper.assertTrue(early.holders().size() == 1
                    && early.holders().get(0).player().equals(alice), "Alice held it first");

            // While the crown was in the chest, nobody held it.
            SearchService.Options between = new SearchService.Options(null, 0, 0, T0 + 2_000, 100,
                    15_000L, 24);
            // At T0 + 2,000 Alice has emptied her slot and Bob has not yet taken the crown, so the
            // holder list must be empty.
            SearchResult chestTime = store.call(() -> SearchService.search(
                    store, index, SearchQuery.parse("name:crown"), between)).join();
            helper.assertTrue(chestTime.holders().isEmpty(), "Nobody held the crown while it was in the chest");

            // Container histories: the chest where Alice put the crown and Bob took it back out.
            List<Flow> chest = store.call(() -> SearchService.containerHistory(
                    store, WORLD, CHEST, 0, 10)).join();
            // Only the PUT and the TAKE carry a container position, so two flows come back, with
            // the later TAKE first.
            helper.assertTrue(chest.size() == 2 && chest.get(0).type() == FlowType.TAKE,
                    "Container history wrong: " + chest);
            helper.succeed();
        } finally {
            TestStores.delete(store);
        }
    }

    /**
     * Wraps the arguments into a Capture whose context has WORLD and the given position and leaves
     * the other three context fields null.
     */
    private static Capture capture(UUID player, String name, long time, Trigger trigger, boolean full,
                                   BlockPos pos, Int2ObjectMap<ItemStack> changes) {
        return new Capture(player, name, time, trigger,
                new EntryContext(WORLD, pos, null, null, null), full, true, changes);
    }

    private static FlowDraft flow(long time, FlowType type, UUID player, String name, ItemStack stack,
                                  UUID source, String sourceName) {
        // Only PUT and TAKE get a container id and position; TOSS and PICKUP drafts have null for
        // both, which keeps them out of the chest's history.
        boolean container = type == FlowType.PUT || type == FlowType.TAKE;
        // The stack is copied because the same ItemStack objects are reused in later captures and
        // flows.
        return new FlowDraft(time, type, player, name, stack.copy(), WORLD, CHEST,
                source, sourceName, container ? "minecraft:chest" : null, container ? CHEST : null);
    }
}
