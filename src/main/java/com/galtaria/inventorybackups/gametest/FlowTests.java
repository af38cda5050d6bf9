/*
 * Game tests that move items through a real chest and through a dropped item entity, then query
 * the store for the recorded flows. Each test notes the wall-clock time first, and find reads
 * every flow since then, keeping the first one that matches the player and type. The waits retry
 * until both expected flows are stored, and the players then leave.
 */
package com.galtaria.inventorybackups.gametest;

import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.Flow;
import com.galtaria.inventorybackups.storage.FlowType;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** The live side of flow tracking: real transfers through real containers, queried back out. */
@GameTestHolder("inventorybackups")
@PrefixGameTestTemplate(false)
public final class FlowTests {

    private FlowTests() {
    }

    /**
     * Two players through one chest: the owner's put and the thief's take are recorded
     * against the same container.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void containerSessionsRecordPutsAndTakes(GameTestHelper helper) {
        // Lower bound for the flow query, so flows recorded before this test started are ignored.
        long since = System.currentTimeMillis();
        // A position relative to the test structure; flows record the absolute position computed
        // below.
        BlockPos chestPos = new BlockPos(0, 1, 0);
        helper.setBlock(chestPos, Blocks.CHEST);
        ChestBlockEntity chest = helper.getBlockEntity(chestPos);
        BlockPos absolute = helper.absolutePos(chestPos);

        ServerPlayer owner = TestPlayers.join(helper);
        ServerPlayer thief = TestPlayers.join(helper);

        // The owner ends with 6 of 10 diamonds and the chest with 4, and the test expects a put of
        // 4 from that session.
        owner.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 10));
        owner.openMenu(chest);
        owner.getInventory().getItem(0).shrink(4);
        chest.setItem(0, new ItemStack(Items.DIAMOND, 4));
        owner.closeContainer();

        // The chest goes from 4 to 1 and the thief gains 3, which must be recorded as a take of 3.
        thief.openMenu(chest);
        chest.getItem(0).shrink(3);
        thief.getInventory().setItem(5, new ItemStack(Items.DIAMOND, 3));
        thief.closeContainer();

        helper.startSequence()
                .thenWaitUntil(() -> {
                    Flow put = find(since, owner.getUUID(), FlowType.PUT);
                    // The flow stores the item as tagged data, so the item id is read from its
                    // "id" key.
                    helper.assertTrue(put.count() == 4 && "minecraft:diamond".equals(put.item().getString("id")),
                            "Put wrong: " + put);
                    helper.assertTrue(absolute.equals(put.containerPos())
                            && "minecraft:chest".equals(put.container()), "Container not located: " + put);

                    Flow take = find(since, thief.getUUID(), FlowType.TAKE);
                    // Both flows must point at the same chest even though different players moved
                    // the items.
                    helper.assertTrue(take.count() == 3 && put.sameContainer(take), "Take wrong: " + take);
                })
                .thenExecute(() -> {
                    TestPlayers.leave(helper, owner);
                    TestPlayers.leave(helper, thief);
                })
                .thenSucceed();
    }

    /** A pickup of a tossed item names the player who tossed it. */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void pickupsNameTheDropper(GameTestHelper helper) {
        long since = System.currentTimeMillis();
        ServerPlayer dropper = TestPlayers.join(helper);
        ServerPlayer finder = TestPlayers.join(helper);

        // drop can return null, and the pickup below needs the entity.
        ItemEntity dropped = dropper.drop(new ItemStack(Items.EMERALD, 7), false);
        if (dropped == null) {
            throw new GameTestAssertException("Nothing was dropped");
        }
        // Picked up directly instead of waiting out the pickup delay.
        dropped.setNoPickUpDelay();
        // Touching the entity makes the finder pick up all 7 emeralds.
        dropped.playerTouch(finder);

        helper.startSequence()
                .thenWaitUntil(() -> {
                    Flow toss = find(since, dropper.getUUID(), FlowType.TOSS);
                    helper.assertTrue(toss.count() == 7, "Toss count wrong");

                    Flow pickup = find(since, finder.getUUID(), FlowType.PICKUP);
                    // The pickup's source must be the dropper's UUID, linking the two flows.
                    helper.assertTrue(pickup.count() == 7 && dropper.getUUID().equals(pickup.source()),
                            "Pickup not linked: " + pickup);
                })
                .thenExecute(() -> {
                    TestPlayers.leave(helper, dropper);
                    TestPlayers.leave(helper, finder);
                })
                .thenSucceed();
    }

    /** The first stored flow of the given player and type since the given time. */
    private static Flow find(long since, UUID player, FlowType type) {
        BackupStore store = TestPlayers.store();
        // Long.MAX_VALUE leaves the upper end open, and findFirst takes the first match in the
        // order the store returns.
        List<Flow> flows = store.call(() -> store.flows(since, Long.MAX_VALUE)).join();
        return flows.stream()
                .filter(flow -> flow.player().equals(player) && flow.type() == type)
                .findFirst()
                .orElseThrow(() -> new GameTestAssertException(
                        "No " + type + " flow of " + player));
    }
}
