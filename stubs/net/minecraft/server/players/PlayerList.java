// Stand-in for Minecraft 1.21.1's net.minecraft.server.players.PlayerList: online players, their save files and the operators (ops.txt).
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import net.minecraft.Util;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlayerList");
    private final MinecraftServer server;
    private final Path playerDir;
    private final Path opsFile;
    /**
     * Ops are bare UUIDs in a plain "uuid name" text file with no permission level, unlike the
     * real ops.json entries, which carry a level.
     */
    private final Set<UUID> ops = new LinkedHashSet<>();
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
        this.playerDir = server.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        this.opsFile = server.getServerDirectory().resolve("ops.txt");
        try {
            Files.createDirectories(playerDir);
            if (Files.exists(opsFile)) {
                Files.readAllLines(opsFile).stream().filter(l -> !l.isBlank())
                        .forEach(l -> ops.add(UUID.fromString(l.split(" ")[0])));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    @Nullable
    public ServerPlayer getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUUID().equals(id)).findFirst().orElse(null);
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getScoreboardName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** Loads the player's save file into it, joins it and posts PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        load(player);
        server.getProfileCache().add(player.getGameProfile());
        players.add(player);
        player.inventoryMenu.broadcastChanges();
        // The join message goes only to the console, where the real list broadcasts it to all
        // players.
        server.print(player.getScoreboardName() + " joined the game");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Reads {@code playerdata/<uuid>.dat} into the player; empty when there is none. */
    public Optional<CompoundTag> load(ServerPlayer player) {
        Path file = playerDir.resolve(player.getStringUUID() + ".dat");
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
            player.load(tag);
            return Optional.of(tag);
        } catch (IOException e) {
            LOGGER.warn("Failed to load player data for {}", player.getScoreboardName(), e);
            return Optional.empty();
        }
    }

    protected void save(ServerPlayer player) {
        String uuid = player.getStringUUID();
        try {
            Path temp = Files.createTempFile(playerDir, uuid + "-", ".dat");
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), temp);
            Util.safeReplaceFile(playerDir.resolve(uuid + ".dat"), temp, playerDir.resolve(uuid + ".dat_old"));
            EventHooks.firePlayerSavingEvent(player, playerDir.toFile(), uuid);
        } catch (IOException e) {
            LOGGER.warn("Failed to save player data for {}", player.getScoreboardName(), e);
        }
    }

    /** Closes the open menu, posts PlayerLoggedOutEvent, saves the player and drops it from the list. */
    public void remove(ServerPlayer player) {
        if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        players.remove(player);
        player.disconnect();
        player.discard();
        server.print(player.getScoreboardName() + " left the game");
    }

    public void removeAll() {
        for (ServerPlayer player : List.copyOf(players)) {
            remove(player);
        }
    }

    /** Replaces a dead player by a new entity at spawn that keeps its UUID, connection and ender chest. */
    public ServerPlayer respawn(ServerPlayer old) {
        // The fresh entity starts at the constructor's fixed position in the overworld rather than
        // at a bed or spawn point as in the real class.
        ServerPlayer fresh = new ServerPlayer(server, server.overworld(), old.getGameProfile());
        fresh.connection = old.connection;
        fresh.connection.player = fresh;
        fresh.restoreFrom(old);
        int index = players.indexOf(old);
        players.set(index, fresh);
        old.discard();
        fresh.inventoryMenu.broadcastChanges();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh));
        return fresh;
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    public void op(GameProfile profile) {
        ops.add(profile.getId());
        saveOps();
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
        saveOps();
    }

    private void saveOps() {
        try {
            Files.write(opsFile, ops.stream().map(id -> id + " " + server.getProfileCache().get(id)
                    .map(GameProfile::getName).orElse("")).toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
