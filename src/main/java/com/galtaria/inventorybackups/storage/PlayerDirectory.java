package com.galtaria.inventorybackups.storage;

import com.galtaria.inventorybackups.InventoryBackups;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/**
 * Everyone the store has seen, kept in {@code players.dat}: the only place
 * where player names are stored. Written on the IO thread, read from any
 * thread.
 */
final class PlayerDirectory
{
    private static final int VERSION = 1;

    private final Path file;
    private final Map<UUID, PlayerInfo> players = new ConcurrentHashMap<>();
    private boolean dirty;

    PlayerDirectory(Path file)
    {
        this.file = file;
    }

    void load()
    {
        if (!Files.isRegularFile(file))
            return;
        try
        {
            for (Tag element : LogFile.readCompound(file).getList("p", Tag.TAG_COMPOUND))
            {
                var tag = (CompoundTag) element;
                var uuid = tag.getUUID("u");
                players.put(uuid, new PlayerInfo(uuid, tag.getString("n"), tag.getLong("s"), tag.getLong("d"),
                        tag.getLong("e")));
            }
        }
        catch (IOException | RuntimeException exception)
        {
            InventoryBackups.LOGGER.error("Could not read the player list {}", file, exception);
        }
    }

    /**
     * Writes the list when it changed since the last save.
     */
    void save()
    {
        if (!dirty)
            return;

        var list = new ListTag();
        for (var info : players.values())
        {
            var tag = new CompoundTag();
            tag.putUUID("u", info.uuid());
            tag.putString("n", info.name());
            tag.putLong("s", info.lastSeen());
            tag.putLong("d", info.lastDeath());
            tag.putLong("e", info.lastEntry());
            list.add(tag);
        }
        var root = new CompoundTag();
        root.putInt("v", VERSION);
        root.put("p", list);
        try
        {
            LogFile.writeCompound(file, root);
            dirty = false;
        }
        catch (IOException exception)
        {
            InventoryBackups.LOGGER.error("Could not save the player list {}", file, exception);
        }
    }

    List<PlayerInfo> all()
    {
        return List.copyOf(players.values());
    }

    @Nullable
    PlayerInfo get(UUID uuid)
    {
        return players.get(uuid);
    }

    /**
     * Notes a written entry. An import does not rename a known player; a restore or edit, written by an
     * admin, does not move the time the player was last seen.
     */
    void record(UUID uuid, String name, long time, Trigger trigger)
    {
        var old = players.getOrDefault(uuid, new PlayerInfo(uuid, name, 0, 0, 0));
        players.put(uuid, new PlayerInfo(uuid, trigger == Trigger.IMPORT ? old.name() : name,
                trigger == Trigger.RESTORE || trigger == Trigger.EDIT ? old.lastSeen()
                        : Math.max(old.lastSeen(), time),
                trigger == Trigger.DEATH ? Math.max(old.lastDeath(), time) : old.lastDeath(),
                Math.max(old.lastEntry(), time)));
        dirty = true;
    }

    void forget(UUID uuid)
    {
        if (players.remove(uuid) != null)
            dirty = true;
    }
}
