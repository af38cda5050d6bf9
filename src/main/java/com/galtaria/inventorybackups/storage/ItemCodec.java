package com.galtaria.inventorybackups.storage;

import com.galtaria.inventorybackups.InventoryBackups;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Turns stacks into count-less item tags and back, through the registries.
 */
public final class ItemCodec
{
    /**
     * @param tag   the item without its count: {@code {id, components}}
     * @param hash  the {@link NbtHash} of the tag
     * @param count the number of items
     */
    public record Encoded(CompoundTag tag, long hash, int count)
    {
    }

    private ItemCodec()
    {
    }

    /**
     * @param stack a non-empty stack
     */
    public static Encoded encode(HolderLookup.Provider registries, ItemStack stack)
    {
        // A count of 1 keeps oversized stacks inside the range of the item codec.
        var tag = (CompoundTag) stack.copyWithCount(1).save(registries);
        tag.remove("count");
        return new Encoded(tag, NbtHash.hash(tag), stack.getCount());
    }

    /**
     * @param tag   a count-less item tag, left unchanged
     * @param count the wanted count
     * @return the stack, or {@link ItemStack#EMPTY} when the tag cannot be read
     */
    public static ItemStack decode(HolderLookup.Provider registries, CompoundTag tag, int count)
    {
        try
        {
            var copy = tag.copy();
            copy.putInt("count", 1);
            return ItemStack.parse(registries, copy).map(stack -> stack.copyWithCount(count)).orElse(ItemStack.EMPTY);
        }
        catch (RuntimeException exception)
        {
            InventoryBackups.LOGGER.debug("Could not read the item {}", tag, exception);
            return ItemStack.EMPTY;
        }
    }
}
