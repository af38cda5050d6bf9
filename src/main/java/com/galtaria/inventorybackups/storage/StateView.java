package com.galtaria.inventorybackups.storage;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A stored state with the state right before it.
 *
 * @param entry         the entry that produced the state
 * @param items         the items of every non-empty slot after the entry
 * @param previous      the entry before it, or {@code null} for the oldest one
 * @param previousItems the items before the entry
 */
public record StateView(Entry entry, Int2ObjectMap<ItemStack> items,
                        @Nullable Entry previous, Int2ObjectMap<ItemStack> previousItems)
{
}
