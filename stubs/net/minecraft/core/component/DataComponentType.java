// Stand-in for Minecraft 1.21.1's net.minecraft.core.component.DataComponentType: a typed item data key with its NBT form.
package net.minecraft.core.component;

import java.util.function.BiFunction;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

public final class DataComponentType<T> {
    private final String id;
    private final BiFunction<T, HolderLookup.Provider, Tag> encoder;
    private final BiFunction<Tag, HolderLookup.Provider, T> decoder;

    DataComponentType(String id, BiFunction<T, HolderLookup.Provider, Tag> encoder, BiFunction<Tag, HolderLookup.Provider, T> decoder) {
        this.id = id;
        this.encoder = encoder;
        this.decoder = decoder;
    }

    /** The key in an item's "components" tag, e.g. minecraft:damage. */
    public String id() {
        return id;
    }

    public Tag encode(T value, HolderLookup.Provider registries) {
        return encoder.apply(value, registries);
    }

    public T decode(Tag tag, HolderLookup.Provider registries) {
        return decoder.apply(tag, registries);
    }

    @Override
    public String toString() {
        return id;
    }
}
