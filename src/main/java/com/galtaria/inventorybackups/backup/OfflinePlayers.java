package com.galtaria.inventorybackups.backup;

import com.mojang.authlib.GameProfile;
import com.galtaria.inventorybackups.InventoryBackups;
import com.galtaria.inventorybackups.menu.LivePlayerMenu;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Loads offline players from their save files as fake server players so their items can be
 * restored. A loaded player is dropped when the real player logs in.
 */
@EventBusSubscriber(modid = "inventorybackups")
public final class OfflinePlayers {

    /** Keys that are written back as they were loaded when an offline player is saved. */
    private static final String[] KEPT_KEYS = {"Pos", "Motion", "Rotation", "Dimension", "RootVehicle"};

    /**
     * One fake player per id, shared by every acquirer. users counts acquires not yet released.
     */
    private static final class Handle {
        final FakePlayer player;
        final CompoundTag loaded;
        int users;

        Handle(FakePlayer player, CompoundTag loaded) {
            this.player = player;
            this.loaded = loaded;
        }
    }

    /** Loaded player objects keyed by player id. */
    private static final Map<UUID, Handle> OPEN = new HashMap<>();

    private OfflinePlayers() {}

    /**
     * Loads the player as a server player object. Empty if there is no save file or the player is
     * online. Every acquire needs a matching release.
     */
    public static Optional<ServerPlayer> acquire(MinecraftServer server, UUID uuid, String name) {
        // An online player is never loaded, so no copy is opened beside the real object.
        if (server.getPlayerList().getPlayer(uuid) != null) return Optional.empty();

        // A second acquire reuses the loaded object, so all admins edit the same player.
        Handle handle = OPEN.get(uuid);
        if (handle == null) {
            handle = load(server, uuid, name);
            if (handle == null) return Optional.empty();
            // Only successful loads are kept. A failed load is retried on the next acquire.
            OPEN.put(uuid, handle);
        }
        handle.users++;
        return Optional.of(handle.player);
    }

    /** Ends one acquire, the loaded player lives as long as some admin uses it. */
    public static void release(ServerPlayer player) {
        Handle handle = OPEN.get(player.getUUID());
        // Identity check. Releasing an object that is no longer the open one does nothing.
        if (handle == null || handle.player != player) return;
        // The last release drops the handle without saving it.
        if (--handle.users <= 0) OPEN.remove(player.getUUID());
    }

    /** True if the player object is one of our offline loads. */
    public static boolean isOffline(ServerPlayer player) {
        Handle handle = OPEN.get(player.getUUID());
        return handle != null && handle.player == player;
    }

    /** True while the offline load is still open and the real player is not online. */
    public static boolean isValid(ServerPlayer player) {
        // Both the open load and the real player's absence are required.
        return isOffline(player) && player.server.getPlayerList().getPlayer(player.getUUID()) == null;
    }

    /** True if the server has a save file for the player. */
    public static boolean hasSaveFile(MinecraftServer server, UUID uuid) {
        return Files.isRegularFile(dataFile(server, uuid));
    }

    /** Writes the offline player back to its save file. */
    public static void save(ServerPlayer player) {
        Handle handle = OPEN.get(player.getUUID());
        // Nothing is written unless this exact object is still open and the real player is
        // offline.
        if (handle == null || handle.player != player || !isValid(player)) return;

        Path dir = player.server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        String uuid = player.getStringUUID();
        try {
            CompoundTag tag = player.saveWithoutId(new CompoundTag());
            // Position, world and vehicle stay as they were loaded from the file.
            for (String key : KEPT_KEYS) {
                // Removing first means a key absent from the loaded file is also absent from the
                // written one.
                tag.remove(key);
                if (handle.loaded.contains(key)) tag.put(key, handle.loaded.get(key).copy());
            }

            // The data is written to a temp file in the same directory, then swapped in. The
            // previous file is kept as .dat_old, and a failed write leaves the existing .dat in
            // place.
            Path temp = Files.createTempFile(dir, uuid + "-", ".dat");
            NbtIo.writeCompressed(tag, temp);
            Util.safeReplaceFile(dir.resolve(uuid + ".dat"), temp, dir.resolve(uuid + ".dat_old"));
            // Fired only after the file is in place.
            EventHooks.firePlayerSavingEvent(player, dir.toFile(), uuid);
        } catch (IOException | RuntimeException ex) {
            InventoryBackups.LOGGER.error("Could not save the offline player {}", player.getScoreboardName(), ex);
        }
    }

    private static @Nullable Handle load(MinecraftServer server, UUID uuid, String name) {
        Path file = dataFile(server, uuid);
        if (!Files.isRegularFile(file)) return null;

        // Create the player in the dimension named by the save file, falling back to the overworld.
        ServerLevel level = server.overworld();
        try {
            // The file is read here only to choose the level. A missing or unknown dimension keeps
            // the overworld.
            CompoundTag raw = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            ResourceLocation dimension = ResourceLocation.tryParse(raw.getString("Dimension"));
            if (dimension != null) {
                ServerLevel found = server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
                if (found != null) level = found;
            }
        } catch (IOException | RuntimeException ex) {
            InventoryBackups.LOGGER.error("Could not read the save file of {}", name, ex);
            return null;
        }

        // The profile cache may be absent. Then a profile is built from the id and the given name.
        GameProfile profile = server.getProfileCache() == null
                ? null
                : server.getProfileCache().get(uuid).orElse(null);
        FakePlayer player = new FakePlayer(level, profile != null ? profile : new GameProfile(uuid, name));

        // The fake player is filled from the save data. An empty result means nothing is opened.
        Optional<CompoundTag> loaded = server.getPlayerList().load(player);
        if (loaded.isEmpty()) return null;

        return new Handle(player, loaded.get());
    }

    private static Path dataFile(MinecraftServer server, UUID uuid) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(uuid + ".dat");
    }

    /** When the real player logs in, the loaded copy is dropped. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        UUID uuid = event.getEntity().getUUID();
        // Acts only for players that have an open offline load.
        if (!OPEN.containsKey(uuid) || !(event.getEntity() instanceof ServerPlayer player)) return;

        // Close the views of admins still looking at the offline copy.
        for (ServerPlayer admin : player.server.getPlayerList().getPlayers()) {
            // Admin menus on the copy are closed before the handle is dropped.
            if (admin.containerMenu instanceof LivePlayerMenu menu
                    && menu.target().getUUID().equals(uuid)) {
                admin.closeContainer();
            }
        }
        // The copy is dropped without being written back.
        OPEN.remove(uuid);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Open loads are discarded without saving.
        OPEN.clear();
    }
}
