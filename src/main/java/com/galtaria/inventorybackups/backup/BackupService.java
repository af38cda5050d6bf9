/*
 * Holds the backup store, the item index and the server for the running server in static fields,
 * which stay null while no server is running. start first calls stop to close any earlier store,
 * then opens a new store at the configured root and queues the legacy import and the index load as
 * tasks on that store. The index is registered as a store listener, and stop closes the store and
 * clears all three fields.
 */
package com.galtaria.inventorybackups.backup;

import com.galtaria.inventorybackups.Config;
import com.galtaria.inventorybackups.InventoryBackups;
import com.galtaria.inventorybackups.compat.ModSlots;
import com.galtaria.inventorybackups.index.ItemIndex;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.LegacyImporter;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.jetbrains.annotations.Nullable;

/// Owns the backup store and the item index for the running server.
public final class BackupService {
    /**
     * Looked up under the server directory, not the world folder, for backups written in the old
     * format.
     */
    private static final String LEGACY_FOLDER = "InventoryLog";

    private static @Nullable BackupStore store;
    private static @Nullable MinecraftServer server;
    private static @Nullable ItemIndex index;

    private BackupService() {
    }

    static void start(MinecraftServer newServer) {
        stop();
        server = newServer;
        Path root = root(newServer);
        // The keyframe interval is handed over as a supplier rather than as a fixed number.
        store = new BackupStore(root, newServer.registryAccess(),
                Config.KEYFRAME_INTERVAL::get);
        InventoryBackups.LOGGER.info("Inventory backups are stored in {}", root.toAbsolutePath().normalize());
        if (ModSlots.any()) {
            InventoryBackups.LOGGER.info("Backing up the slots of {}", String.join(", ", ModSlots.installed()));
        }
        // The import is queued on the store's executor before the index load task.
        importLegacyBackups(store, newServer.getServerDirectory().resolve(LEGACY_FOLDER));
        var newIndex = new ItemIndex(root.resolve("index.dat"), newServer.registryAccess());
        // A local copy lets the lambda keep this store even if stop later nulls the static field,
        // and it satisfies the effectively-final rule for captured variables.
        var opened = store;
        store.execute(() -> newIndex.loadOrRebuild(opened));
        store.addListener(newIndex);
        // The field is set only after the load is queued, so index() returns null until start
        // reaches this point.
        index = newIndex;
        // Only options changed from their default are logged.
        for (ModConfigSpec.ConfigValue<?> value : Config.DEPRECATED_VALUES) {
            if (!value.get().equals(value.getDefault())) {
                InventoryBackups.LOGGER.info(
                        "Config option {} is no longer used since 3.0 and is ignored",
                        String.join(".", value.getPath()));
            }
        }
    }

    private static void importLegacyBackups(BackupStore target, Path legacy) {
        // The action is read on the calling thread, while the import itself runs later on the
        // store's executor; a null result logs nothing.
        Config.LegacyAction action = Config.LEGACY_BACKUPS.get();
        target.execute(() -> {
            var result = LegacyImporter.run(target, legacy, action);
            if (result != null) {
                InventoryBackups.LOGGER.info("Imported {} 2.x backups of {} players ({} unreadable files skipped)",
                        result.files(), result.players(), result.skippedFiles());
            }
        });
    }

    /**
     * With no open store, this only clears the fields.
     */
    static void stop() {
        if (store != null) {
            store.close();
            store = null;
        }
        index = null;
        server = null;
    }

    public static @Nullable BackupStore store() {
        return store;
    }

    public static Optional<BackupStore> optionalStore() {
        return Optional.ofNullable(store);
    }

    public static @Nullable ItemIndex index() {
        return index;
    }

    public static @Nullable MinecraftServer server() {
        return server;
    }

    private static Path root(MinecraftServer server) {
        // A blank setting such as "  " trims to empty and selects the world folder; "backups"
        // resolves to backups under the server directory, and an absolute path replaces the base
        // entirely.
        String configured = Config.DIRECTORY.get().trim();
        if (configured.isEmpty()) {
            return server.getWorldPath(LevelResource.ROOT).resolve("inventorybackups").normalize();
        }
        return server.getServerDirectory().resolve(configured).normalize();
    }
}
