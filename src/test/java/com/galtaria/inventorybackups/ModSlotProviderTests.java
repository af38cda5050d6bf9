/*
 * Checks the mod-slot providers against one shared server started in a JUnit temporary directory,
 * with a single player, Alex, who joined through the console. The parameterized case fills a slot
 * by console command, snapshots, and reads the newest stored state through the store's own
 * call(...).join(). It then empties the slot and restores from that earlier state. Everything that
 * touches players or providers goes through server.call, so it runs on the server thread while the
 * test thread waits for the result.
 */
package com.galtaria.inventorybackups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galtaria.inventorybackups.backup.BackupService;
import com.galtaria.inventorybackups.backup.Restorer;
import com.galtaria.inventorybackups.backup.Slots;
import com.galtaria.inventorybackups.compat.ModSlots;
import com.galtaria.inventorybackups.compat.SlotProvider;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.StateView;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerConsole;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The six mod-slot providers against their stand-in mods; run with all six chosen (-Dstandin.mods). */
class ModSlotProviderTests {
    private static MinecraftServer server;
    private static ServerPlayer alex;

    @BeforeAll
    static void start(@TempDir Path dir) {
        // The 5 is the same tick setting GameTests passes; the one server and Alex are shared by
        // every test in the class.
        server = MinecraftServer.start(dir, 5);
        // Joining by console command puts Alex in the player list, so the lookup on the next line
        // finds him.
        ServerConsole.run(server, "join Alex");
        alex = server.getPlayerList().getPlayerByName("Alex");
    }

    @AfterAll
    static void stop() {
        server.halt(true);
    }

    /** An item put into the mod's slot is backed up under the provider's key and restored after the slot was emptied. */
    @ParameterizedTest
    @CsvSource({"curios, curios:ring/1, minecraft:diamond", "accessories, accessories:hat/0, minecraft:emerald",
            "cosmeticarmorreworked, cosmeticarmor:armor/2, minecraft:iron_leggings",
            "travelersbackpack, travelersbackpack:back, travelersbackpack:standard",
            "toolbelt, toolbelt:belt, toolbelt:belt", "backpacked, backpacked:back/0, backpacked:backpack"})
    void slotIsBackedUpAndRestored(String mod, String key, String item) {
        // The mod column is the console argument, and the part of the key after the colon is the
        // slot. For example, "curios:ring/1" gives "modslot Alex curios ring/1 ", and
        // "cosmeticarmor:armor/2" is set through the mod name cosmeticarmorreworked. The item id
        // or "air" is appended later.
        String verb = "modslot Alex " + mod + " " + key.substring(key.indexOf(':') + 1) + " ";
        ServerConsole.run(server, verb + item);
        ServerConsole.run(server, "inventory snapshot Alex");
        BackupStore store = BackupService.store();
        // orElseThrow fails the test if Alex has no entry yet; this state is kept and later
        // restored after the slot is emptied.
        StateView state = store.call(() -> store.latest(alex.getUUID())).join().orElseThrow();
        // The key must have been given a slot number in the range that starts at Slots.MOD_START,
        // and the item is read back at that index.
        int number = store.slotKeys().find(key);
        assertTrue(number >= Slots.MOD_START);
        assertEquals(item, id(state.items().get(number)));
        // Setting "air" empties the slot, and the next assertion proves it, so the item seen after
        // the restore can only come from the backup.
        ServerConsole.run(server, verb + "air");
        assertTrue(slot(key).isEmpty());
        // The restore runs on the server thread; the null return only gives call a result.
        server.call(() -> {
            Restorer.restore(alex, state, true, false, "Server");
            return null;
        });
        assertEquals(item, id(slot(key)));
    }

    /** A provider that throws is dropped at its first failure; the others stay. */
    @Test
    void throwingProviderIsDisabled() {
        // Taken before the broken provider is added, so it holds only the providers present at
        // start.
        List<String> six = ModSlots.installed();
        List<String> before = server.call(() -> {
            // The provider is added and then read on the server thread in one task. ids is
            // captured between the two steps, so it still lists "broken" before the throw inside
            // read removes it.
            ModSlots.addProvider(new SlotProvider() {
                public String id() { return "broken"; }
                public boolean available() { return true; }
                public void read(Player player, BiConsumer<String, ItemStack> slots) { throw new IllegalStateException(); }
                public ItemStack get(Player player, String slot) { return ItemStack.EMPTY; }
                public boolean set(Player player, String slot, ItemStack stack) { return false; }
            });
            List<String> ids = ModSlots.installed();
            ModSlots.read(alex);
            return ids;
        });
        assertTrue(before.contains("broken"));
        // The list after the failed read equals the starting one, so the broken provider was
        // removed and no other provider went with it.
        assertEquals(six, ModSlots.installed());
    }

    private static ItemStack slot(String key) {
        // read builds the map of key to stack for Alex on the server thread, and get picks this
        // slot's stack.
        return server.call(() -> ModSlots.read(alex).get(key));
    }

    private static String id(ItemStack stack) {
        // Compares items by registry id string, for example "minecraft:diamond", the same form as
        // the CSV's third column.
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }
}
