/*
 * Drives the admin screen through one client started for the class. Each action is a text line
 * such as key, click, scroll, type, give or a slash command, and checks read what the client drew
 * or the server's state. until polls a condition, sending "wait 1" between checks, and click
 * locates drawn text and clicks at its position. Each test makes a fresh player with player(),
 * which waits for that player's CHANGE entry, then opens the screen with open() before stepping,
 * clicking and asserting. Entry counts in the waits follow from that start: two after player(),
 * plus one per later change.
 */
package com.galtaria.inventorybackups.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.inventorybackups.backup.BackupService;
import com.galtaria.inventorybackups.client.ClientConfig;
import com.galtaria.inventorybackups.menu.LivePlayerMenu;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.Entry;
import com.galtaria.inventorybackups.storage.Trigger;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.server.ServerConsole;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin screen's jobs, driven through the stand-in client with its integrated server (one for the class). Each
 * test brings its own player, so the tests do not depend on each other's order.
 */
class AdminScreenTests {
    static Main client;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // Starts the client and its integrated server once, in the JUnit temporary directory;
        // every test reuses it, including the admin player Dev.
        client = Main.start("--gameDir", dir.toString(), "--tick", "5");
    }

    @BeforeEach
    void noScreen() {
        // Clearing any screen left by the previous test makes open() go through the command, and
        // makes the first ctrl+i in openKeyOpensAndClosesTheScreen an open rather than a close.
        Minecraft.getInstance().setScreen(null);
    }

    @AfterAll
    static void stop() {
        client.stop();
    }

    static void line(String... lines) throws InterruptedException {
        for (String line : lines) {
            client.line(line);
        }
    }

    static void until(String what, BooleanSupplier done) throws InterruptedException {
        // Checks before each wait. After 20 000 ms the assertion fails, and its message lists
        // everything the client drew, to show what was on screen instead.
        for (long end = System.currentTimeMillis() + 20_000; !done.getAsBoolean(); line("wait 1")) {
            assertTrue(System.currentTimeMillis() < end, () -> "timed out waiting for " + what + " in " + client.drawn());
        }
    }

    static boolean shown(String text) {
        return client.drawn().stream().anyMatch(d -> d.text().contains(text));
    }

    /** Clicks the string drawn as the text: the first one, or the last (topmost: a dialog's button). */
    static void click(String text, boolean last) throws InterruptedException {
        until(text, () -> client.drawn().stream().anyMatch(d -> d.text().equals(text)));
        // reduce keeps the first match when last is false, and the later one otherwise. For
        // example, after "Copy" is pressed, the label appears twice and click("Copy", true) takes
        // the dialog's button.
        GuiGraphics.Drawn d = client.drawn().stream().filter(s -> s.text().equals(text)).reduce((a, b) -> last ? b : a).get();
        // Clicks at an offset of (1, 2) from the text's drawn position, so text drawn at (40, 100)
        // is clicked at (41, 102).
        line("click " + (d.x() + 1) + " " + (d.y() + 2));
    }

    static void click(String text) throws InterruptedException {
        click(text, false);
    }

    static AdminScreen screen() {
        // Gives null when no screen or a different screen is open, so callers can wait on it
        // becoming non-null.
        return Minecraft.getInstance().screen instanceof AdminScreen s ? s : null;
    }

    static <T> T onServer(Function<ServerPlayer, T> task, String name) {
        // The name is looked up and the task applied on the server thread, and call blocks this
        // thread until the result is back.
        return BackupService.server().call(() -> task.apply(BackupService.server().getPlayerList().getPlayerByName(name)));
    }

    static int count(String name, Item item) {
        // Sums the counts of every inventory slot holding the item; for example, stacks of 3 and 2
        // diamonds give 5.
        return onServer(p -> IntStream.range(0, p.getInventory().getContainerSize()).map(i -> p.getInventory().getItem(i).is(item)
                ? p.getInventory().getItem(i).getCount() : 0).sum(), name);
    }

    static List<Trigger> triggers(String name) {
        BackupStore store = BackupService.store();
        // The range from 0 to Long.MAX_VALUE takes every entry for the player's offline UUID, and
        // only the trigger of each entry is kept.
        return store.call(() -> store.entries(ServerConsole.offlineId(name), 0, Long.MAX_VALUE)).join().stream()
                .map(Entry::trigger).toList();
    }

    /** A player joins and gets five of the item: a JOIN and a CHANGE entry. */
    static void player(String name, String item) throws InterruptedException {
        line("join " + name, "give " + name + " minecraft:" + item + " 5");
        // Waiting for CHANGE means both entries exist before the test opens the screen, so the
        // later waits can count entries from two.
        until("the change of " + name, () -> triggers(name).contains(Trigger.CHANGE));
    }

    /** Opens the screen by command (unless open) and picks the player; returns once the entry's state is shown. */
    static AdminScreen open(String name) throws InterruptedException {
        // A screen already open in this test is reused;
        // commandOpensTheScreenAndAPickShowsThePlayer calls open twice.
        if (screen() == null) {
            line("/inventory ui");
            until("the screen", () -> screen() != null);
        }
        click(name);
        // Both conditions are needed: the model must name this player and have an entry selected,
        // so its state is drawn before any assertion reads it.
        until(name + "'s state", () -> screen().model.player.name().equals(name) && screen().model.current() != null);
        return screen();
    }

    /** Presses the key and waits for the state of the entry it selects. */
    static void key(String keys) throws InterruptedException {
        line("key " + keys);
        until("the state", () -> screen().model.current() != null);
    }

    @Test
    void openKeyOpensAndClosesTheScreen() throws Exception {
        line("key ctrl+i");
        until("the screen", () -> screen() != null);
        line("key i");
        // Only ctrl+i toggles the screen, so a plain i must leave it open and the next ctrl+i
        // closes it.
        assertTrue(screen() != null, "a plain i closed the screen");
        line("key ctrl+i");
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void commandOpensTheScreenAndAPickShowsThePlayer() throws Exception {
        player("Pia", "diamond");
        // Opening the admin's own timeline first shows the diamond is absent until Pia is picked.
        open("Dev");
        assertFalse(shown("[item minecraft:diamond]"));
        open("Pia");
        assertTrue(shown("Change · entry 2 of 2") && shown("[item minecraft:diamond]"));
    }

    @Test
    void arrowKeysStepAndZoomButtonsSetTheSpan() throws Exception {
        player("Tim", "diamond");
        AdminScreen screen = open("Tim");
        key("left");
        // Stepping left from entry 2 reaches the JOIN entry, made before the give, so no diamond
        // is drawn.
        assertTrue(shown("Join · entry 1 of 2") && !shown("[item minecraft:diamond]"));
        key("right");
        assertTrue(shown("Change · entry 2 of 2") && shown("[item minecraft:diamond]"));
        click("Week");
        // The Week button sets the visible span, so to minus from must equal spanOf(WEEK).
        assertEquals(TimelineModel.spanOf(ClientConfig.Zoom.WEEK), screen.model.to - screen.model.from);
    }

    @Test
    void aShortChangeListShowsAfterALongOneWasScrolled() throws Exception {
        player("Lou", "diamond");
        line("give Lou minecraft:stone 640");
        // Counts: JOIN and CHANGE from player(), the 640 stone make 3, and the single diamond
        // makes 4.
        until("the stone", () -> triggers("Lou").size() == 3);
        line("give Lou minecraft:diamond 1");
        until("the last diamond", () -> triggers("Lou").size() == 4);
        open("Lou");
        key("left");
        // Stepping left reaches entry 3, with its long stone list, which is scrolled before
        // stepping right to entry 4, whose one change must still show.
        line("scroll 300 120 -5");
        key("right");
        assertTrue(shown("+1 Diamond"), "the scrolled change list hid the one change");
    }

    @Test
    void selectedSlotsAreRestoredAfterTheDialog() throws Exception {
        player("Rita", "diamond");
        line("clear Rita");
        // The clear is the third entry; stepping left from it reaches entry 2, which still holds
        // the 5 diamonds to restore.
        until("the cleared inventory", () -> triggers("Rita").size() == 3);
        open("Rita");
        key("left");
        click("[item minecraft:diamond]");
        click("Restore 1");
        // The later "Restore" drawn is the dialog's confirm button.
        click("Restore", true);
        until("the restore entry", () -> triggers("Rita").getLast() == Trigger.RESTORE);
        assertEquals(5, count("Rita", Items.DIAMOND));
    }

    @Test
    void copyGivesTheAdminTheSelectedStacks() throws Exception {
        player("Cora", "emerald");
        open("Cora");
        int before = count("Dev", Items.EMERALD);
        click("[item minecraft:emerald]");
        click("Copy");
        click("Copy", true);
        // Dev's emeralds must rise by exactly the 5 given to Cora.
        until("the copies", () -> count("Dev", Items.EMERALD) == before + 5);
    }

    @Test
    void undoTakesBackARestoreAll() throws Exception {
        player("Uma", "diamond");
        open("Uma");
        key("home");
        click("Restore…");
        click("Inventory", true);
        // Restoring the whole inventory from the entry that home selects leaves Uma 0 diamonds;
        // the undo must bring all 5 back.
        until("the restore", () -> count("Uma", Items.DIAMOND) == 0);
        click("Undo restore");
        click("Undo restore", true);
        until("the undo", () -> count("Uma", Items.DIAMOND) == 5);
    }

    @Test
    void liveEditOpensTheTargetsMenu() throws Exception {
        player("Lina", "diamond");
        open("Lina");
        click("Live edit");
        click("Live edit", true);
        // The live menu is opened for the admin Dev, so Dev's open container must be a
        // LivePlayerMenu whose target is Lina.
        until("the live menu", () -> onServer(p -> p.containerMenu instanceof LivePlayerMenu m
                && m.target().getScoreboardName().equals("Lina"), "Dev"));
        // Closes Dev's menu, since Dev and the client carry over to the other tests.
        line("close Dev");
    }

    @Test
    void searchFindsAHolderAndOpensTheirTimeline() throws Exception {
        player("Sam", "gold_ingot");
        open("Dev");
        click("Search");
        // Types the item name into the search and submits it, after which Sam is clicked in the
        // results.
        line("type gold_ingot", "key enter");
        click("Sam");
        until("Sam's timeline", () -> screen().tab == AdminScreen.Tab.TIMELINE && screen().model.player.name().equals("Sam"));
    }

    @Test
    void configScreenListsTheClientValues() throws Exception {
        line("config");
        assertTrue(Minecraft.getInstance().screen instanceof ConfigurationScreen);
        // The supplier builds the failure message only when the check fails, listing every string
        // drawn.
        assertTrue(shown("Playback speed: 4") && shown("Remember the last player: true"), client.drawn()::toString);
    }
}
