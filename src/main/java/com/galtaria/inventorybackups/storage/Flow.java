package com.galtaria.inventorybackups.storage;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

import org.jetbrains.annotations.Nullable;

/**
 * A stored item move.
 *
 * @param item the count-less item tag
 * @param hash the {@link NbtHash} of the item tag
 */
public record Flow(long time, FlowType type, UUID player, String playerName, CompoundTag item, long hash, int count,
                   String dimension, BlockPos pos, @Nullable UUID source, @Nullable String sourceName,
                   @Nullable String container, @Nullable BlockPos containerPos)
{
    /**
     * @param other another move
     * @return whether both moves went through the same container block
     */
    public boolean sameContainer(Flow other)
    {
        return containerPos != null && containerPos.equals(other.containerPos) && dimension.equals(other.dimension);
    }
}
