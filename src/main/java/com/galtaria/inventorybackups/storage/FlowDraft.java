package com.galtaria.inventorybackups.storage;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * An item move as seen on the server thread, before it is encoded and
 * written as a {@link Flow}. The stack count is the moved count.
 */
public record FlowDraft(long time, FlowType type, UUID player, String playerName, ItemStack stack,
                        String dimension, BlockPos pos, @Nullable UUID source, @Nullable String sourceName,
                        @Nullable String container, @Nullable BlockPos containerPos)
{
}
