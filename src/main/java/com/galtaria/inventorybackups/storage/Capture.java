package com.galtaria.inventorybackups.storage;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/**
 * A capture of the inventory, submitted to the store to be written on the
 * IO thread.
 *
 * @param player  the owner
 * @param name    the name of the owner
 * @param time    the instant
 * @param trigger what caused the capture
 * @param context what the player was doing around the change
 * @param full    whether the entry is a full snapshot
 * @param ender   whether the Ender Chest was part of the capture
 * @param changes the changed slots and their items, on full ones every
 *                non-empty slot
 */
public record Capture(UUID player,
                      String name,
                      long time,
                      Trigger trigger,
                      EntryContext context,
                      boolean full,
                      boolean ender,
                      Int2ObjectMap<ItemStack> changes)
{
}
