/*
 * Game tests that drive the inventory search and container history commands as an admin player and
 * check the chat lines they answer with. Each test sets up items, runs commands through
 * CommandTests.run, and then uses a helper sequence that polls until the expected text appears,
 * then makes the player leave. The search test feeds a click command from the first reply back
 * into the dispatcher, so its second search works only if the first reply carries a fingerprint
 * search.
 */
package com.galtaria.inventorybackups.gametest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** The search and container history commands, run through the server's dispatcher. */
@GameTestHolder("inventorybackups")
@PrefixGameTestTemplate(false)
public final class SearchCommandTests {
    /**
     * Holds only static test methods, so it is never instantiated.
     */
    private SearchCommandTests() {
    }

    /** A search names the holder and its fingerprint button traces the item; bad input is answered. */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void searchFindsAndTracesTheHolder(GameTestHelper helper) {
        ServerPlayer admin = CommandTests.admin(helper);
        String name = admin.getScoreboardName();
        ItemStack sword = new ItemStack(Items.DIAMOND_SWORD);
        // The query below is lowercase, so the test expects a name match to ignore case.
        sword.set(DataComponents.CUSTOM_NAME, Component.literal("Excalibur"));
        admin.getInventory().setItem(0, sword);
        // Both bad inputs are checked at once, before any capture exists, since neither reply
        // depends on stored entries.
        CommandTests.expect(CommandTests.run(admin, "inventory search \"#xyz\""), "Not a valid search");
        CommandTests.expect(CommandTests.run(admin, "inventory search diamond 5x"), "Not a valid duration: 5x");
        // Index 0 will hold the reply to the name search and index 1 the reply to the fingerprint
        // search it links to.
        List<List<Component>> chats = new ArrayList<>();

        // The searches run only after two entries for the admin are stored; each later step reads
        // the reply list filled by the step before it, so the order of steps is required.
        helper.startSequence()
                .thenExecute(() -> TestPlayers.syncSlots(admin))
                .thenWaitUntil(() -> helper.assertTrue(TestPlayers.entries(admin.getUUID()).size() == 2, "No capture"))
                .thenExecute(() -> chats.add(CommandTests.run(admin, "inventory search \"name:excalibur\"")))
                .thenWaitUntil(() -> CommandTests.expect(chats.get(0), name))
                .thenExecute(() -> chats.add(CommandTests.run(admin, CommandTests.clicks(chats.get(0)).stream()
                        .filter(click -> click.startsWith("/inventory search \"#")).findFirst().orElseThrow())))
                .thenWaitUntil(() -> CommandTests.expect(chats.get(1), name))
                .thenExecute(() -> TestPlayers.leave(helper, admin))
                .thenSucceed();
    }

    /** Who put what into a chest, and an answer for a place without history. */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void containerHistoryNamesWhoPutItems(GameTestHelper helper) {
        BlockPos pos = new BlockPos(0, 1, 0);
        helper.setBlock(pos, Blocks.CHEST);
        ChestBlockEntity chest = helper.getBlockEntity(pos);
        // The command takes world coordinates, so the chest's test-relative position is turned
        // into an absolute one.
        BlockPos at = helper.absolutePos(pos);
        ServerPlayer admin = CommandTests.admin(helper);
        admin.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 10));
        // Between opening and closing the menu the player loses 4 diamonds and the chest gains 4;
        // the expected history line reports this as one put of ×4.
        admin.openMenu(chest);
        admin.getInventory().getItem(0).shrink(4);
        chest.setItem(0, new ItemStack(Items.DIAMOND, 4));
        admin.closeContainer();
        // The x and y are shared, so the second query differs only by z + 1, a block with no
        // chest.
        String place = "inventory container " + at.getX() + " " + at.getY() + " ";
        List<Component> history = CommandTests.run(admin, place + at.getZ());
        List<Component> none = CommandTests.run(admin, place + (at.getZ() + 1));

        // Each expect sits inside thenWaitUntil, so a check passes as soon as its line appears
        // within the timeout.
        helper.startSequence()
                .thenWaitUntil(() -> CommandTests.expect(history, admin.getScoreboardName() + " put in ×4 diamond"))
                .thenWaitUntil(() -> CommandTests.expect(none, "No item moves recorded"))
                .thenExecute(() -> TestPlayers.leave(helper, admin))
                .thenSucceed();
    }
}
