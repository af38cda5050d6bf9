package com.galtaria.inventorybackups.storage;

/**
 * A stack of a state: the content hash of its item and its count.
 *
 * @param hash  the {@link NbtHash} of the count-less item tag
 * @param count the number of items
 */
public record StackRef(long hash, int count)
{
}
