// Stand-in for Minecraft 1.21.1's net.minecraft.core.RegistryAccess: the set of registries a server or level sees.
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key);

    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key.location()));
    }

    @Override
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    /**
     * The one frozen access the stand-in server hands out: every built-in registry plus the
     * enchantment registry (the data-driven one in the real game). Runs Bootstrap first.
     */
    static Frozen fromBuiltIns() {
        return BuiltInAccess.INSTANCE;
    }

    interface Frozen extends RegistryAccess {
    }
}
