/*
 * Game tests that need no BackupStore: the mod loads, chat text has an English fallback, entry
 * selectors parse and filter, and the preview chest places slots correctly. Each test calls static
 * or enum members, asserts on what they return, and then calls succeed.
 */
package com.galtaria.inventorybackups.gametest;

import com.galtaria.inventorybackups.backup.BackupKind;
import com.galtaria.inventorybackups.command.EntrySelector;
import com.galtaria.inventorybackups.storage.Entry;
import com.galtaria.inventorybackups.storage.EntryContext;
import com.galtaria.inventorybackups.storage.Trigger;
import com.galtaria.inventorybackups.ui.Texts;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.OptionalLong;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("inventorybackups")
@PrefixGameTestTemplate(false)
public final class ModGameTests {

    private ModGameTests() {}

    @GameTest(template = "empty")
    public static void modLoads(GameTestHelper helper) {
        // Passes as soon as the framework can run any test from this mod.
        helper.succeed();
    }

    /**
     * Chat messages are translatable. They must keep an English fallback, or a missing language key
     * would leak the raw key into chat.
     */
    @GameTest(template = "empty")
    public static void chatTextsHaveEnglishFallback(GameTestHelper helper) {
        // Texts.tr is expected to build translatable contents; the cast fails the test if it
        // builds anything else.
        TranslatableContents contents = (TranslatableContents) Texts.tr("inventorybackups.prefix").getContents();
        helper.assertTrue("Backups".equals(contents.getFallback()), "Missing fallback: " + contents.getFallback());
        helper.succeed();
    }

    /** Millis and 2.x names parse, anything else is rejected quietly; filters match date and trigger. */
    @GameTest(template = "empty")
    public static void entryNamesAndFilters(GameTestHelper helper) {
        // A plain string of digits is read as epoch millis.
        helper.assertTrue(EntrySelector.parse("1760000000000").equals(OptionalLong.of(1_760_000_000_000L)), "Millis not parsed");
        // The word latest parses to Long.MAX_VALUE.
        helper.assertTrue(EntrySelector.parse("latest").equals(OptionalLong.of(Long.MAX_VALUE)), "latest not parsed");

        // Built in the system default zone, the same zone the parser must use for legacy names.
        long second = LocalDateTime.of(2025, 1, 15, 18, 30, 45)
                .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // A legacy name parses to the last millisecond of its second: second + 999.
        helper.assertTrue(EntrySelector.parse("2025-01-15-18-30-45-death").equals(OptionalLong.of(second + 999)), "2.x name not parsed");

        // Path-like input comes back empty rather than throwing.
        helper.assertTrue(EntrySelector.parse("../../config").isEmpty(), "Garbage parsed");
        // Twenty digits exceed the 19-digit range of a long, so the parser rejects the input
        // instead of wrapping around.
        helper.assertTrue(EntrySelector.parse("99999999999999999999").isEmpty(), "Overflow parsed");

        // A DEATH entry at the same second, used only to test the filters.
        Entry death = new Entry(second, Trigger.DEATH, EntryContext.NONE, false, 3,
                new int[0], new int[0], new int[0]);
        // An empty filter matches any entry.
        helper.assertTrue(EntrySelector.matches(death, ""), "Empty filter must match");
        // A filter matches when it is a prefix of the entry's date or names its trigger; the wrong
        // year and the wrong trigger do not match.
        helper.assertTrue(EntrySelector.matches(death, "2025-01"), "Month filter must match");
        helper.assertTrue(EntrySelector.matches(death, "death"), "Trigger filter must match");
        helper.assertFalse(EntrySelector.matches(death, "join"), "Wrong trigger matched");
        helper.assertFalse(EntrySelector.matches(death, "2024"), "Wrong year matched");

        helper.succeed();
    }

    /** The preview chest layout for inventory and ender chest backups. */
    @GameTest(template = "empty")
    public static void previewLayout(GameTestHelper helper) {
        BackupKind inventory = BackupKind.INVENTORY;
        // Main inventory first, then the hotbar, the armour and the offhand.
        helper.assertTrue(inventory.chestSlot(9) == 0, "Main inventory misplaced");
        helper.assertTrue(inventory.chestSlot(0) == 27, "Hotbar misplaced");
        helper.assertTrue(inventory.chestSlot(103) == 36, "Helmet misplaced");
        helper.assertTrue(inventory.chestSlot(100) == 39, "Boots misplaced");
        helper.assertTrue(inventory.chestSlot(-106) == 40, "Offhand misplaced");

        // There are 22 mod items in all: one at 3007, one at 1000, and twenty at 3100 to 3119.
        Int2ObjectMap<ItemStack> items = new Int2ObjectOpenHashMap<>();
        items.put(3007, new ItemStack(Items.EMERALD));  // a mod slot
        items.put(1000, new ItemStack(Items.DIAMOND));  // a 2.x curio slot
        for (int i = 0; i < 20; i++) {
            items.put(3100 + i, new ItemStack(Items.STICK)); // far more than fits
        }

        Int2ObjectMap<ItemStack> chest = inventory.preview(items);
        // The 2.x curio comes first among the mod slots.
        helper.assertTrue(chest.get(41).is(Items.DIAMOND), "2.x curio not first among the mod slots");
        helper.assertTrue(chest.get(42).is(Items.EMERALD), "Mod slots not in slot order");
        // Mod slots that do not fit are dropped, not wrapped around.
        helper.assertTrue(chest.size() == 13 && !chest.containsKey(54), "Overflowing mod slots not dropped");
        // Slots from 2000 up belong to the ender chest, so the inventory preview returns -1 for
        // them.
        helper.assertTrue(inventory.chestSlot(2000) == -1, "Ender chest shown in the inventory");
        // Ender chest slot 2026 maps back to chest slot 26.
        helper.assertTrue(BackupKind.ENDER_CHEST.chestSlot(2026) == 26, "Ender chest misplaced");
        helper.assertTrue(BackupKind.ENDER_CHEST.chestSlot(5) == -1, "Inventory shown in the ender chest");

        // The empty context carries no position.
        helper.assertTrue(BlockPos.ZERO.equals(EntryContext.NONE.pos()), "Context default changed");
        helper.succeed();
    }
}
