// Stand-in helper (no Minecraft counterpart): the single RegistryAccess built from the built-in registries.
package net.minecraft.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;

final class BuiltInAccess implements RegistryAccess.Frozen {
    static final BuiltInAccess INSTANCE = new BuiltInAccess();
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    private BuiltInAccess() {
        Bootstrap.bootStrap();
        MappedRegistry<Enchantment> enchantments = new MappedRegistry<>(Registries.ENCHANTMENT);
        Enchantments.bootstrap(enchantments);
        // Only these five are reachable; other keys give an empty Optional, while the game's
        // built-in access holds every built-in registry.
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM,
                BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.MENU, enchantments)) {
            registries.put(registry.key(), registry);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.ofNullable((Registry<E>) registries.get(key));
    }
}
