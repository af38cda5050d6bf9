/*
 * Game tests that drive a joined test player and then poll the backup store for the entries that
 * capture wrote. Each test queues steps on a helper sequence: waits retry until their assertion
 * stops throwing or the timeout passes, while plain steps change the inventory and force the slot
 * sync. assertEntries checks both the number of entries and the trigger of the last one, and
 * latest reads the newest stored state; both go through the store's call future. Each test ends by
 * making the player leave.
 */
package com.galtaria.inventorybackups.gametest;

import com.galtaria.inventorybackups.backup.Restorer;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.Entry;
import com.galtaria.inventorybackups.storage.StateView;
import com.galtaria.inventorybackups.storage.Trigger;
import com.galtaria.inventorybackups.ui.DeathAlerts;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Capture of the vanilla inventory: bursts coalesce, in-place changes are caught, the ender
 * chest, deaths and restores are recorded.
 */
@GameTestHolder("inventorybackups")
@PrefixGameTestTemplate(false)
public final class CaptureTests {

    /**
     * Ticks each test may run, which also caps how long the waits below keep retrying.
     */
    private static final int TIMEOUT = 400;

    private CaptureTests() {
    }

    /** A burst of slot changes must leave a single change entry, not one per tick. */
    @GameTest(template = "empty", timeoutTicks = TIMEOUT)
    public static void burstsAreCoalesced(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.join(helper);
        UUID id = player.getUUID();
        // A one-element array so the per-tick lambda can advance a counter.
        int[] step = {0};

        // The join entry comes first, so change entries counted later start at the second
        // position.
        helper.startSequence()
                .thenWaitUntil(() -> assertEntries(id, 1, Trigger.JOIN))
                .thenExecuteFor(20, () -> {
                    // With step running 0 to 19, the writes cycle through hotbar slots 0 to 8 with
                    // counts 1 to 20.
                    player.getInventory().setItem(step[0] % 9, new ItemStack(Items.OAK_LOG, 1 + step[0]));
                    step[0]++;
                    TestPlayers.syncSlots(player);
                })
                .thenWaitUntil(() -> assertEntries(id, 2, Trigger.CHANGE))
                .thenIdle(20)
                .thenExecute(() -> {
                    assertEntries(id, 2, Trigger.CHANGE);
                    StateView latest = latest(id);
                    // After the loop step is 20, so the last write went to slot (20-1)%9 = 1 with
                    // count 20, and the stored state must show that final value.
                    helper.assertTrue(latest.items().get((step[0] - 1) % 9).getCount() == step[0],
                            "Last move not recorded");
                    TestPlayers.leave(helper, player);
                })
                .thenSucceed();
    }

    /** Shrinking a stack in place must still be recorded. */
    @GameTest(template = "empty", timeoutTicks = TIMEOUT)
    public static void inPlaceChangesAreDetected(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.join(helper);
        UUID id = player.getUUID();
        // The slot is filled before the sequence starts, and the first sync then produces change
        // entry 2.
        player.getInventory().setItem(0, new ItemStack(Items.BREAD, 10));

        helper.startSequence()
                .thenExecute(() -> TestPlayers.syncSlots(player))
                .thenWaitUntil(() -> assertEntries(id, 2, Trigger.CHANGE))
                .thenExecute(() -> {
                    // Shrinks the existing stack object rather than replacing it, so capture must
                    // notice a count change on the same instance: 10 becomes 7.
                    player.getInventory().getItem(0).shrink(3);
                    TestPlayers.syncSlots(player);
                })
                .thenWaitUntil(() -> assertEntries(id, 3, Trigger.CHANGE))
                .thenExecute(() -> {
                    helper.assertTrue(latest(id).items().get(0).getCount() == 7, "Shrunk stack not recorded");
                    TestPlayers.leave(helper, player);
                })
                .thenSucceed();
    }

    /** Ender chest changes are recorded too. */
    @GameTest(template = "empty", timeoutTicks = TIMEOUT)
    public static void enderChestChangesAreRecorded(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.join(helper);
        UUID id = player.getUUID();

        helper.startSequence()
                .thenWaitUntil(() -> assertEntries(id, 1, Trigger.JOIN))
                .thenExecute(() -> player.getEnderChestInventory().setItem(26, new ItemStack(Items.DIAMOND, 12)))
                .thenWaitUntil(() -> assertEntries(id, 2, Trigger.CHANGE))
                .thenExecute(() -> {
                    // The stored state keys ender-chest slots from 2000, so chest slot 26 reads
                    // back at 2026.
                    helper.assertTrue(latest(id).items().get(2000 + 26).getCount() == 12,
                            "Ender chest not recorded");
                    TestPlayers.leave(helper, player);
                })
                .thenSucceed();
    }

    /** A death entry must hold the items, the cause and the position. */
    @GameTest(template = "empty", timeoutTicks = TIMEOUT)
    public static void deathsKeepTheItems(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.join(helper);
        UUID id = player.getUUID();

        ItemStack treasure = new ItemStack(Items.NETHERITE_SWORD);
        treasure.set(DataComponents.CUSTOM_NAME, Component.literal("Last Words"));
        player.getInventory().setItem(4, treasure.copy());
        // Armor index 3 is expected to appear at state key 103 in the assertion below.
        player.getInventory().armor.set(3, new ItemStack(Items.DIAMOND_HELMET));

        // The death happens at once, before any wait, so the death entry must capture the items
        // before they drop.
        player.kill();

        helper.startSequence()
                .thenWaitUntil(() -> {
                    // The death entry may not be stored yet; throwing here makes the wait retry.
                    Entry death = TestPlayers.entries(id).stream()
                            .filter(entry -> entry.trigger() == Trigger.DEATH)
                            .findFirst()
                            .orElseThrow(() -> new GameTestAssertException("No death entry"));
                    BackupStore store = TestPlayers.store();
                    // stateAt the death entry's own time must return the inventory as it was at
                    // death.
                    StateView state = store.call(() -> store.stateAt(id, death.time())).join()
                            .orElseThrow();
                    helper.assertTrue(ItemStack.matches(state.items().get(4), treasure),
                            "Sword missing from the death state");
                    // Armor index 3 maps to state key 100 + 3.
                    helper.assertTrue(state.items().get(103).is(Items.DIAMOND_HELMET), "Helmet missing");
                    helper.assertTrue(death.context().detail() != null, "Death cause missing");
                    helper.assertTrue(!death.context().dimension().isEmpty(), "Death position missing");
                })
                .thenExecute(() -> TestPlayers.leave(helper, player))
                .thenSucceed();
    }

    /**
     * Death alerts stay quiet when nothing is lost, and their restore button restores the
     * death entry.
     */
    @GameTest(template = "empty", timeoutTicks = TIMEOUT)
    public static void deathAlertsRestoreTheDeathEntry(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.join(helper);
        UUID id = player.getUUID();

        // An empty inventory loses nothing; something to lose makes the difference.
        helper.assertFalse(DeathAlerts.worthTelling(player), "An empty inventory loses nothing");
        player.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 5));
        helper.assertTrue(DeathAlerts.worthTelling(player), "Items would drop");

        // keepInventory means nothing is lost on death and the broadcast stays quiet.
        GameRules.BooleanValue keep = helper.getLevel().getGameRules()
                .getRule(GameRules.RULE_KEEPINVENTORY);
        // The rule's old value is put back before the assertion, so a failure cannot leave
        // keepInventory switched on for other tests.
        boolean before = keep.get();
        keep.set(true, helper.getLevel().getServer());
        boolean kept = DeathAlerts.worthTelling(player);
        keep.set(before, helper.getLevel().getServer());
        helper.assertFalse(kept, "keepInventory loses nothing");

        player.kill();

        helper.startSequence()
                .thenWaitUntil(() -> {
                    Entry death = TestPlayers.entries(id).stream()
                            .filter(entry -> entry.trigger() == Trigger.DEATH)
                            .findFirst()
                            .orElseThrow(() -> new GameTestAssertException("No death entry"));
                    // Collect the click commands the alert carries.
                    List<String> commands = new ArrayList<>();
                    // The final flag is the restore permission; the second call below passes false
                    // for it.
                    net.minecraft.network.chat.FormattedText line = DeathAlerts.line(
                            player, "test", death.time(), death.context(), true, true);
                    // Returning an empty Optional keeps the visitor walking every styled segment
                    // instead of stopping early.
                    line.visit((style, text) -> {
                        if (style.getClickEvent() != null) {
                            commands.add(style.getClickEvent().getValue());
                        }
                        return Optional.empty();
                    }, Style.EMPTY);
                    // The restore button must run the set command with the player's name and the
                    // death entry's time.
                    String restore = "/inventory set " + player.getScoreboardName() + " " + death.time();
                    helper.assertTrue(commands.contains(restore), "Restore button missing: " + commands);
                    // View, restore and teleport buttons.
                    helper.assertTrue(commands.size() == 3, "Expected view, restore and teleport buttons: " + commands);
                    // Without the restore permission there is no restore button.
                    helper.assertTrue(DeathAlerts.line(player, "test", death.time(), death.context(), true, false)
                            .getString().indexOf('\u21BB') < 0, "No restore button without the restore permission");
                })
                .thenExecute(() -> TestPlayers.leave(helper, player))
                .thenSucceed();
    }

    /** A restore has to announce itself as one, and leave the moment before it intact. */
    @GameTest(template = "empty", timeoutTicks = TIMEOUT)
    public static void restoresAreFramedByEntries(GameTestHelper helper) {
        ServerPlayer player = TestPlayers.join(helper);
        UUID id = player.getUUID();
        // Holds the captured state so later lambdas can read it.
        StateView[] earlier = new StateView[1];

        player.getInventory().setItem(0, new ItemStack(Items.GOLDEN_APPLE, 2));

        helper.startSequence()
                .thenExecute(() -> TestPlayers.syncSlots(player))
                .thenWaitUntil(() -> assertEntries(id, 2, Trigger.CHANGE))
                .thenExecute(() -> {
                    earlier[0] = latest(id);
                    // Dirt in slots 0 and 1 is the newer inventory that the restore should
                    // replace.
                    player.getInventory().setItem(0, new ItemStack(Items.DIRT, 64));
                    player.getInventory().setItem(1, new ItemStack(Items.DIRT, 64));
                    // "Admin" is the actor name the restore marker must record.
                    Restorer.restore(player, earlier[0], true, true, "Admin");
                    helper.assertTrue(player.getInventory().getItem(0).is(Items.GOLDEN_APPLE), "Restore not applied");
                    // Slot 1 had nothing in the earlier state, so it must be cleared, not merged
                    // with the newer items.
                    helper.assertTrue(player.getInventory().getItem(1).isEmpty(), "Restore kept newer items");
                })
                .thenWaitUntil(() -> {
                    List<Entry> after = TestPlayers.entries(id);
                    // The restore marker must be the newest entry.
                    Entry marker = after.get(after.size() - 1);
                    helper.assertTrue(marker.trigger() == Trigger.RESTORE, "Restore marker missing");
                    helper.assertTrue("Admin".equals(marker.context().actor()), "Admin not recorded");
                    // The state immediately before the marker is what the restore replaced:
                    // the newer, dirt-filled inventory.
                    BackupStore store = TestPlayers.store();
                    // Asking for one unit before the marker's time returns the state just before
                    // the restore, which still has dirt in slot 1.
                    StateView before = store.call(() -> store.stateAt(id, marker.time() - 1)).join().orElseThrow();
                    helper.assertTrue(before.items().get(1) != null && before.items().get(1).is(Items.DIRT),
                            "State before restore lost");
                })
                .thenExecute(() -> TestPlayers.leave(helper, player))
                .thenSucceed();
    }

    /**
     * Throws rather than returning false, so a waiting step keeps retrying until the entries
     * match. count must be at least 1, and the size check short-circuits before the index is read.
     */
    private static void assertEntries(UUID player, int count, Trigger last) {
        List<Entry> entries = TestPlayers.entries(player);
        if (entries.size() != count || entries.get(count - 1).trigger() != last) {
            throw new GameTestAssertException("Expected " + count + " entries ending with " + last + ", got "
                    + entries.stream().map(entry -> entry.trigger().key()).toList());
        }
    }

    /**
     * Fails the assertion when the store holds no state for the player.
     */
    private static StateView latest(UUID player) {
        BackupStore store = TestPlayers.store();
        return store.call(() -> store.latest(player)).join()
                .orElseThrow(() -> new GameTestAssertException("No state stored"));
    }
}
