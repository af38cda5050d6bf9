package com.galtaria.inventorybackups.gametest;

import com.galtaria.inventorybackups.command.EntrySelector;
import com.galtaria.inventorybackups.menu.LivePlayerMenu;
import com.galtaria.inventorybackups.menu.ReadOnlyChestMenu;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.Capture;
import com.galtaria.inventorybackups.storage.Entry;
import com.galtaria.inventorybackups.storage.EntryContext;
import com.galtaria.inventorybackups.storage.Trigger;
import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** The /inventory subcommands, run through the server's dispatcher as an operator types them. */
@GameTestHolder("inventorybackups")
@PrefixGameTestTemplate(false)
public final class CommandTests {
    private static final int TIMEOUT = 400;

    private CommandTests() {
    }

    /** The filter drops other triggers, the page shows the older rest, and the buttons re-run commands. */
    @GameTest(template = "empty", timeoutTicks = TIMEOUT)
    public static void listFiltersAndPages(GameTestHelper helper) {
        ServerPlayer admin = admin(helper);
        UUID id = UUID.randomUUID();
        BackupStore store = TestPlayers.store();
        long t0 = System.currentTimeMillis() - 60_000;
        // A join, then eleven deaths a second apart: the death filter leaves eleven, one on page 2.
        store.submit(TestStores.capture(id, t0, Trigger.JOIN, true, TestStores.slots(0, new ItemStack(Items.DIRT))));
        for (int i = 1; i <= 11; i++) {
            store.submit(TestStores.capture(id, t0 + i * 1000L, Trigger.DEATH, false,
                    TestStores.slots(0, new ItemStack(Items.DIRT, 1 + i))));
        }
        store.awaitIdle();
        List<Component> chat = run(admin, "inventory list " + id + " death 2");

        helper.startSequence()
                .thenWaitUntil(() -> expect(chat, "page 2 of 2"))
                .thenExecute(() -> {
                    String text = text(chat);
                    helper.assertTrue(text.contains(EntrySelector.display(t0 + 1000))
                            && !text.contains(EntrySelector.display(t0))
                            && !text.contains(EntrySelector.display(t0 + 2000)), "Wrong entries: " + text);
                    helper.assertTrue(clicks(chat).containsAll(List.of("/inventory list tester death 1",
                            "/inventory set tester " + (t0 + 1000))), "Buttons wrong: " + clicks(chat));
                    store.call(() -> {
                        store.deletePlayer(id);
                        return true;
                    }).join();
                    TestPlayers.leave(helper, admin);
                })
                .thenSucceed();
    }

    /** A snapshot is viewed, set back, undone and copied to the admin. */
    @GameTest(template = "empty", timeoutTicks = TIMEOUT)
    public static void backupsAreViewedRestoredUndoneAndCopied(GameTestHelper helper) {
        ServerPlayer admin = admin(helper);
        ServerPlayer target = TestPlayers.join(helper);
        String name = target.getScoreboardName();
        UUID id = target.getUUID();
        long[] snapshot = new long[1];
        target.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 5));

        helper.startSequence()
                .thenExecute(() -> TestPlayers.syncSlots(target))
                .thenWaitUntil(() -> newest(id, Trigger.CHANGE))
                .thenExecute(() -> run(admin, "inventory snapshot " + name))
                .thenWaitUntil(() -> {
                    Entry entry = newest(id, Trigger.COMMAND);
                    helper.assertTrue(admin.getScoreboardName().equals(entry.context().actor()), "Actor missing");
                    snapshot[0] = entry.time();
                })
                .thenExecute(() -> {
                    target.getInventory().clearContent();
                    TestPlayers.syncSlots(target);
                })
                .thenWaitUntil(() -> newest(id, Trigger.CHANGE))
                .thenExecute(() -> run(admin, "inventory view " + name + " " + snapshot[0]))
                // Hotbar slot 0 is shown in the fourth row of the preview.
                .thenWaitUntil(() -> helper.assertTrue(admin.containerMenu instanceof ReadOnlyChestMenu menu
                        && menu.getSlot(27).getItem().getCount() == 5, "Preview not opened"))
                .thenExecute(() -> {
                    admin.closeContainer();
                    run(admin, "inventory set " + name + " " + snapshot[0]);
                })
                .thenWaitUntil(() -> {
                    helper.assertTrue(target.getInventory().getItem(0).is(Items.DIAMOND), "Not restored");
                    newest(id, Trigger.RESTORE);
                })
                .thenExecute(() -> run(admin, "inventory undo " + name))
                .thenWaitUntil(() -> helper.assertTrue(target.getInventory().getItem(0).isEmpty(), "Not undone"))
                .thenExecute(() -> run(admin, "inventory copy " + name + " " + snapshot[0]))
                .thenWaitUntil(() -> helper.assertTrue(admin.getInventory().getItem(0).getCount() == 5
                        && target.getInventory().getItem(0).isEmpty(), "Not copied to the admin"))
                .thenExecute(() -> {
                    TestPlayers.leave(helper, admin);
                    TestPlayers.leave(helper, target);
                })
                .thenSucceed();
    }

    /** The admin's live menu moves the target's items, and closing it records an edit; others see no command. */
    @GameTest(template = "empty", timeoutTicks = TIMEOUT)
    public static void liveEditsAreRecorded(GameTestHelper helper) {
        ServerPlayer admin = admin(helper);
        ServerPlayer target = TestPlayers.join(helper);
        target.getInventory().setItem(0, new ItemStack(Items.DIAMOND, 5));
        expect(run(target, "inventory stats"), "Unknown or incomplete command");

        helper.startSequence()
                .thenExecute(() -> TestPlayers.syncSlots(target))
                .thenWaitUntil(() -> newest(target.getUUID(), Trigger.CHANGE))
                .thenExecute(() -> {
                    run(admin, "inventory player " + target.getScoreboardName());
                    helper.assertTrue(admin.containerMenu instanceof LivePlayerMenu, "Live menu not opened");
                    admin.containerMenu.clicked(0, 0, ClickType.PICKUP, admin);
                    admin.containerMenu.clicked(1, 0, ClickType.PICKUP, admin);
                    helper.assertTrue(target.getInventory().getItem(1).getCount() == 5
                            && target.getInventory().getItem(0).isEmpty(), "Target not changed");
                    admin.closeContainer();
                })
                .thenWaitUntil(() -> helper.assertTrue(admin.getScoreboardName()
                        .equals(newest(target.getUUID(), Trigger.EDIT).context().actor()), "Editor missing"))
                .thenExecute(() -> {
                    TestPlayers.leave(helper, admin);
                    TestPlayers.leave(helper, target);
                })
                .thenSucceed();
    }

    /** Stats answer, the screen needs the client, and mistakes are answered without effect. */
    @GameTest(template = "empty", timeoutTicks = TIMEOUT)
    public static void answersAndMistakes(GameTestHelper helper) {
        ServerPlayer admin = admin(helper);
        expect(run(admin, "inventory stats"), "Written:");
        expect(run(admin, "inventory ui"), "needs Inventory Backups on your client");
        expect(run(admin, "inventory list Nobody"), "Unknown player: Nobody");
        // No entry is that old.
        List<Component> missing = run(admin, "inventory view " + admin.getScoreboardName() + " 1");

        helper.startSequence()
                .thenWaitUntil(() -> expect(missing, "No backup found for 1"))
                .thenExecute(() -> {
                    helper.assertTrue(admin.containerMenu == admin.inventoryMenu, "A menu opened");
                    TestPlayers.leave(helper, admin);
                })
                .thenSucceed();
    }

    /** A player argument offers online and stored names; a backup argument offers latest and the labelled entries. */
    @GameTest(template = "empty", timeoutTicks = TIMEOUT)
    public static void argumentsAreSuggested(GameTestHelper helper) {
        ServerPlayer admin = admin(helper);
        UUID id = UUID.randomUUID();
        BackupStore store = TestPlayers.store();
        long t0 = System.currentTimeMillis() - 60_000;
        store.submit(TestStores.capture(id, t0, Trigger.DEATH, true, TestStores.slots(0, new ItemStack(Items.DIRT))));
        store.awaitIdle();
        helper.assertTrue(suggest(admin, "inventory list test").containsAll(List.of(admin.getScoreboardName(),
                "tester")), "Names not suggested");
        List<String> entries = suggest(admin, "inventory view " + id + " ");
        helper.assertTrue(entries.contains("latest") && entries.contains(t0 + " " + EntrySelector.display(t0) + " Death"),
                "Entries not suggested: " + entries);
        store.execute(() -> store.deletePlayer(id));
        TestPlayers.leave(helper, admin);
        helper.succeed();
    }

    /** The death alert's teleport moves the admin to where the entry was taken; an entry with no place is answered. */
    @GameTest(template = "empty", timeoutTicks = TIMEOUT)
    public static void teleportGoesToTheEntrysPlace(GameTestHelper helper) {
        ServerPlayer admin = admin(helper);
        UUID id = UUID.randomUUID();
        BackupStore store = TestPlayers.store();
        long t0 = System.currentTimeMillis() - 60_000;
        BlockPos pos = new BlockPos(7, 70, -3);
        store.submit(new Capture(id, "tester", t0, Trigger.DEATH, new EntryContext("minecraft:overworld", pos, null,
                null, null), true, true, TestStores.slots(0, new ItemStack(Items.DIRT))));
        store.submit(TestStores.capture(id, t0 + 1000, Trigger.JOIN, false, TestStores.slots(0, ItemStack.EMPTY)));
        store.awaitIdle();
        run(admin, "inventory tp " + id + " " + t0);
        List<Component> none = run(admin, "inventory tp " + id + " latest");

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(admin.blockPosition().equals(pos), "Not teleported"))
                .thenWaitUntil(() -> expect(none, "no position to teleport to"))
                .thenExecute(() -> {
                    store.execute(() -> store.deletePlayer(id));
                    TestPlayers.leave(helper, admin);
                })
                .thenSucceed();
    }

    /** A mock player with operator rights. */
    static ServerPlayer admin(GameTestHelper helper) {
        ServerPlayer admin = TestPlayers.join(helper);
        admin.server.getPlayerList().op(admin.getGameProfile());
        return admin;
    }

    /** Runs the command as the player; what it is sent, now and later, lands in the list. */
    static List<Component> run(ServerPlayer player, String command) {
        List<Component> chat = new ArrayList<>();
        player.server.getCommands().performPrefixedCommand(player.createCommandSourceStack().withSource(chat::add),
                command);
        return chat;
    }

    /** Throws until the chat shows the text. */
    static void expect(List<Component> chat, String text) {
        if (!text(chat).contains(text)) {
            throw new GameTestAssertException("No \"" + text + "\" in: " + text(chat));
        }
    }

    static String text(List<Component> chat) {
        return chat.stream().map(Component::getString).collect(Collectors.joining("\n"));
    }

    /** The commands the chat's buttons run. */
    static List<String> clicks(List<Component> chat) {
        List<String> commands = new ArrayList<>();
        chat.forEach(line -> line.visit((style, text) -> {
            if (style.getClickEvent() != null) {
                commands.add(style.getClickEvent().getValue());
            }
            return Optional.empty();
        }, Style.EMPTY));
        return commands;
    }

    /** What tab completion offers for the typed command, each with its label. */
    private static List<String> suggest(ServerPlayer player, String typed) {
        CommandDispatcher<CommandSourceStack> dispatcher = player.server.getCommands().getDispatcher();
        return dispatcher.getCompletionSuggestions(dispatcher.parse(typed, player.createCommandSourceStack())).join()
                .getList().stream().map(suggestion -> suggestion.getText() + (suggestion.getTooltip() == null ? ""
                        : " " + suggestion.getTooltip().getString())).toList();
    }

    /** The newest entry, throwing until it has the trigger. */
    private static Entry newest(UUID player, Trigger trigger) {
        List<Entry> entries = TestPlayers.entries(player);
        Entry last = entries.isEmpty() ? null : entries.get(entries.size() - 1);
        if (last == null || last.trigger() != trigger) {
            throw new GameTestAssertException("Newest entry is not " + trigger + ": " + last);
        }
        return last;
    }
}
