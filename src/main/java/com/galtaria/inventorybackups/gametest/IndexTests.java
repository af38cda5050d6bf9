/*
 * Game tests that run a BackupStore with an ItemIndex attached and check what the index records
 * about who held which item and when. Each test builds its own store through TestStores, attaches
 * an index with attach, feeds the same three captures through fill, and reads the holder ranges
 * inside store.call, joined so the test waits for the answer. The second test closes the store and
 * reopens its root twice: once to load the saved index file, and once after deleting that file so
 * the index must be rebuilt from the backups. Each test deletes its store in a finally block.
 */
package com.galtaria.inventorybackups.gametest;

import com.galtaria.inventorybackups.index.ItemIndex;
import com.galtaria.inventorybackups.index.ItemKeys;
import com.galtaria.inventorybackups.index.Presence;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.ItemCodec;
import com.galtaria.inventorybackups.storage.Trigger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * End-to-end coverage for the item index: how the holder set reacts to the snapshot stream, and that
 * the file survives a restart.
 */
@GameTestHolder("inventorybackups")
@PrefixGameTestTemplate(false)
public final class IndexTests {

    /**
     * Fixed base time in epoch millis for every capture, so the ranges checked in checkHolders are
     * exact offsets from it and never depend on the wall clock.
     */
    private static final long T0 = 1_760_000_000_000L;

    private IndexTests() {}

    @GameTest(template = "empty")
    public static void holdersAreTrackedOverTime(GameTestHelper helper) {
        BackupStore store = TestStores.create(helper);
        // The finally block removes the store's files even when an assertion throws partway
        // through.
        try {
            UUID alice = UUID.randomUUID();
            UUID bob = UUID.randomUUID();
            ItemStack blade = blade(helper, 10);

            // The index is attached before fill, so it is already registered as a listener when
            // the three captures are submitted.
            ItemIndex index = attach(store, helper);
            fill(store, alice, bob, blade);
            store.awaitIdle();

            // The key comes from the original blade at damage 10, while Bob holds a copy at damage
            // 200; checkHolders expects Bob under this same key, so the test requires the
            // fingerprint to leave damage out.
            String fingerprint = fingerprintOf(store, blade);
            // The checks run as a store task and join waits for them; returning true only gives
            // call a value.
            store.call(() -> {
                checkHolders(helper, index, alice, bob, fingerprint);
                return true;
            }).join();
            helper.succeed();
        } finally {
            TestStores.delete(store);
        }
    }

    /**
     * With a saved index the store loads it; with no saved index it rebuilds from the backups and
     * stays identical.
     */
    @GameTest(template = "empty")
    public static void indexIsSavedAndRebuilt(GameTestHelper helper) {
        BackupStore store = TestStores.create(helper);
        // Kept outside the try so the finally block can close whichever reopened store is open
        // when an assertion fails.
        BackupStore reopened = null;
        try {
            UUID alice = UUID.randomUUID();
            UUID bob = UUID.randomUUID();
            ItemStack blade = blade(helper, 10);

            attach(store, helper);
            fill(store, alice, bob, blade);
            String fingerprint = fingerprintOf(store, blade);

            // close() saves the attached index.
            store.close();
            Path file = store.root().resolve("index.dat");
            helper.assertTrue(Files.isRegularFile(file), "Index not saved on close");

            // A restart loads the saved file.
            reopened = new BackupStore(store.root(), helper.getLevel().registryAccess(), () -> 4);
            ItemIndex loaded = attach(reopened, helper);
            // This task is queued after the loadOrRebuild that attach handed to the reopened
            // store.
            reopened.call(() -> {
                checkHolders(helper, loaded, alice, bob, fingerprint);
                return true;
            }).join();
            // Closing saves the index again, so the file has to be deleted after this close, or
            // the close would write it back.
            reopened.close();

            // Losing the file costs nothing either: the index is rebuilt from the files themselves.
            Files.delete(file);
            // With index.dat gone, attach's loadOrRebuild has no saved file to read.
            reopened = new BackupStore(store.root(), helper.getLevel().registryAccess(), () -> 4);
            ItemIndex rebuilt = attach(reopened, helper);
            reopened.call(() -> {
                checkHolders(helper, rebuilt, alice, bob, fingerprint);
                return true;
            }).join();
            helper.succeed();
        } catch (IOException e) {
            helper.fail("IO error: " + e.getMessage());
        } finally {
            // On success this is the second reopened store, which is still open; the first was
            // closed above.
            if (reopened != null) {
                reopened.close();
            }
            // Both reopened stores share the original store's root, so deleting it removes
            // everything the test wrote.
            TestStores.delete(store);
        }
    }

    /**
     * Three captures in time order: Alice at T0 with 5 diamonds in slot 0 and the blade in slot 1,
     * Alice at T0 + 60_000 with both slots empty, and Bob at T0 + 65_000 with a worn copy of the
     * blade in slot 3. TestStores.slots takes slot and stack pairs.
     */
    private static void fill(BackupStore store, UUID alice, UUID bob, ItemStack blade) {
        // Alice holds diamonds and the blade, then loses both within the minute.
        store.submit(TestStores.capture(alice, T0, Trigger.JOIN, true,
                TestStores.slots(0, new ItemStack(Items.DIAMOND, 5), 1, blade)));
        // Empty stacks in slots 0 and 1 end Alice's presence for both items at this capture's
        // time.
        store.submit(TestStores.capture(alice, T0 + 60_000, Trigger.CHANGE, false,
                TestStores.slots(0, ItemStack.EMPTY, 1, ItemStack.EMPTY)));
        // Bob picks the blade up later, and it carries more damage.
        ItemStack worn = blade.copy();
        // Damage goes on a copy so the original blade keeps damage 10 for fingerprintOf.
        worn.setDamageValue(200);
        store.submit(TestStores.capture(bob, T0 + 65_000, Trigger.JOIN, true, TestStores.slots(3, worn)));
        // Waits until the store has handled all three submissions before callers read anything.
        store.awaitIdle();
    }

    private static void checkHolders(GameTestHelper helper, ItemIndex index,
                                     UUID alice, UUID bob, String fingerprint) {
        // The diamonds: held for most of a minute, nobody now.
        ItemIndex.KeyEntry diamonds = index.get("i:minecraft:diamond");
        helper.assertTrue(diamonds != null, "Diamonds not indexed");
        Presence aliceDiamonds = diamonds.holders().get(alice);
        helper.assertTrue(aliceDiamonds != null && !aliceDiamonds.holdsNow(), "Alice still holds the diamonds");
        // first is the capture that brought the diamonds in (T0); last is the capture that emptied
        // the slot (T0 + 60_000).
        helper.assertTrue(aliceDiamonds.first() == T0 && aliceDiamonds.last() == T0 + 60_000, "Diamond range wrong");
        // T0 + 30_000 falls inside the range, while T0 + 61_000 comes after the emptying capture,
        // so heldAt must return false there.
        helper.assertTrue(aliceDiamonds.heldAt(T0 + 30_000) && !aliceDiamonds.heldAt(T0 + 61_000), "heldAt wrong");
        // max is the largest stack count seen, 5 from the first capture.
        helper.assertTrue(aliceDiamonds.max() == 5, "Max count wrong");

        // The blade is tracked down to its components: one fingerprint, all its facets.
        ItemIndex.KeyEntry unique = index.get(fingerprint);
        helper.assertTrue(unique != null, "Blade fingerprint not indexed");
        // The custom name was set as "Backup Blade", so the index stores names in lower case.
        helper.assertTrue("backup blade".equals(unique.name()), "Name not indexed: " + unique.name());
        helper.assertTrue(unique.enchantments().contains("minecraft:sharpness"),
                "Enchantment not indexed: " + unique.enchantments());
        // No later capture empties Bob's slot 3, so his presence is still open.
        helper.assertTrue(unique.holders().get(bob) != null && unique.holders().get(bob).holdsNow(),
                "Worn blade lost its fingerprint");
        // Alice's blade presence ended with the same emptying capture as her diamonds.
        helper.assertTrue(!unique.holders().get(alice).holdsNow(), "Alice still holds the blade");
    }

    /**
     * The index file sits in the store root under the name the second test checks for.
     */
    private static ItemIndex attach(BackupStore store, GameTestHelper helper) {
        ItemIndex index = new ItemIndex(
                store.root().resolve("index.dat"), helper.getLevel().registryAccess());
        // loadOrRebuild is handed to the store's executor instead of running on the calling
        // thread.
        store.execute(() -> index.loadOrRebuild(store));
        // Registering as a listener is how snapshots submitted after this point reach the index.
        store.addListener(index);
        return index;
    }

    /** The fingerprint key of an item, computed so the test does not hardcode its shape. */
    private static String fingerprintOf(BackupStore store, ItemStack stack) {
        // Builds the key the way the store would: encode the stack with ItemCodec, then derive the
        // keys from its tag with the store's registries.
        return ItemKeys.of(ItemCodec.encode(store.registries(), stack).tag(), store.registries()).fingerprintKey();
    }

    private static ItemStack blade(GameTestHelper helper, int damage) {
        ItemStack blade = new ItemStack(Items.DIAMOND_SWORD);
        blade.set(DataComponents.CUSTOM_NAME, Component.literal("Backup Blade"));
        blade.setDamageValue(damage);
        // Enchantments are looked up in the level's registry; getOrThrow fails the test if
        // sharpness is missing.
        Holder<Enchantment> sharpness = helper.getLevel().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SHARPNESS);
        blade.enchant(sharpness, 5);
        return blade;
    }
}
