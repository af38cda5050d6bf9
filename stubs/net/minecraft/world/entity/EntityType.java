// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.EntityType: an entity kind, used as a registry key.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

public final class EntityType<T extends Entity> {
    public static final EntityType<ItemEntity> ITEM = register("item");
    public static final EntityType<Player> PLAYER = register("player");

    /**
     * Holds only its registry key here; Minecraft's entity types also carry a factory, a size and
     * a spawn category.
     */
    private EntityType() {
    }

    private static <T extends Entity> EntityType<T> register(String path) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, "minecraft:" + path, new EntityType<T>());
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }
}
