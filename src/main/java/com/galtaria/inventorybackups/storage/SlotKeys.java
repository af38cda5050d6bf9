package com.galtaria.inventorybackups.storage;

import com.galtaria.inventorybackups.InventoryBackups;
import com.galtaria.inventorybackups.backup.Slots;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.jetbrains.annotations.Nullable;

/**
 * The numbers of the slots added by other mods, in {@code slots.txt}: one
 * {@code number<TAB>key} line per slot, appended when the number is handed
 * out. Numbers start at {@link Slots#MOD_START}, follow the order of the
 * requests and never change, because stored entries refer to them.
 * Thread-safe.
 */
public final class SlotKeys
{
    private final Path file;
    private final Object2IntMap<String> numbers = new Object2IntOpenHashMap<>();
    private final Int2ObjectMap<String> keys = new Int2ObjectOpenHashMap<>();
    private int next = Slots.MOD_START;

    public SlotKeys(Path file)
    {
        this.file = file;
        numbers.defaultReturnValue(-1);
        if (!Files.isRegularFile(file))
            return;
        try
        {
            String text = Files.readString(file, StandardCharsets.UTF_8);
            // A line without its line break was cut by a crash; its number was never handed out.
            int end = text.lastIndexOf('\n') + 1;
            if (end < text.length())
                LogFile.truncate(file, text.substring(0, end).getBytes(StandardCharsets.UTF_8).length);
            for (String line : text.substring(0, end).split("\n"))
            {
                int tab = line.indexOf('\t');
                if (tab > 0)
                    put(Integer.parseInt(line.substring(0, tab)), line.substring(tab + 1));
            }
        }
        catch (IOException | RuntimeException exception)
        {
            InventoryBackups.LOGGER.error("Could not read the slot numbers {}", file, exception);
        }
    }

    /**
     * @param key a slot key such as {@code curios:ring/0}
     * @return its number, handed out and saved on first use, or a negative
     * value when none can be given
     */
    public synchronized int number(String key)
    {
        int number = numbers.getInt(key);
        if (number >= 0)
            return number;
        if (next >= Slots.MOD_END || key.isEmpty() || key.indexOf('\n') >= 0 || key.indexOf('\r') >= 0)
            return -1;
        try
        {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, next + "\t" + key + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        catch (IOException exception)
        {
            InventoryBackups.LOGGER.error("Could not save the slot number of {}", key, exception);
            return -1;
        }
        number = next;
        put(number, key);
        return number;
    }

    /**
     * @return the number of a key, or {@code -1} when it has none; never hands one out
     */
    public synchronized int find(String key)
    {
        return numbers.getInt(key);
    }

    @Nullable
    public synchronized String key(int number)
    {
        return keys.get(number);
    }

    private void put(int number, String key)
    {
        numbers.put(key, number);
        keys.put(number, key);
        next = Math.max(next, number + 1);
    }
}
