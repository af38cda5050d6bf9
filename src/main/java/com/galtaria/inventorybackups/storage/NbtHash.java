package com.galtaria.inventorybackups.storage;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * A content hash of NBT: 64-bit FNV-1a over a walk that sorts the keys of
 * compounds and includes the type of every tag, so that it is the same in
 * every run whatever the key order.
 */
public final class NbtHash
{
    private static final long OFFSET = 0xcbf29ce484222325L;
    private static final long PRIME = 0x100000001b3L;

    private NbtHash()
    {
    }

    public static long hash(Tag tag)
    {
        return walk(OFFSET, tag);
    }

    private static long walk(long hash, Tag tag)
    {
        hash = mix(hash, tag.getId());
        if (tag instanceof CompoundTag compound)
        {
            var keys = new ArrayList<>(compound.getAllKeys());
            Collections.sort(keys);
            hash = number(hash, keys.size());
            for (String key : keys)
            {
                hash = text(hash, key);
                hash = walk(hash, compound.get(key));
            }
        }
        else if (tag instanceof ListTag list)
        {
            hash = number(hash, list.size());
            for (Tag element : list)
                hash = walk(hash, element);
        }
        else
        {
            // Numbers, strings and arrays hash their text form; the type above keeps 1b apart from 1.
            hash = text(hash, tag.getAsString());
        }
        return hash;
    }

    private static long text(long hash, String text)
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        hash = number(hash, bytes.length);
        for (byte b : bytes)
            hash = mix(hash, b);
        return hash;
    }

    private static long number(long hash, int value)
    {
        for (int shift = 24; shift >= 0; shift -= 8)
            hash = mix(hash, value >>> shift);
        return hash;
    }

    private static long mix(long hash, int b)
    {
        return (hash ^ (b & 0xFF)) * PRIME;
    }
}
