// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.Item: an item kind with its default components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;

public class Item implements ItemLike {
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final int maxStackSize;
    private final int maxDamage;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** The component value a stack of this item has when it sets none (null for absent). */
    Object defaultComponent(DataComponentType<?> type) {
        if (type == DataComponents.MAX_STACK_SIZE) return maxStackSize;
        if (type == DataComponents.MAX_DAMAGE) return maxDamage > 0 ? maxDamage : null;
        if (type == DataComponents.DAMAGE) return maxDamage > 0 ? 0 : null;
        if (type == DataComponents.REPAIR_COST) return 0;
        if (type == DataComponents.ENCHANTMENTS) return ItemEnchantments.EMPTY;
        return null;
    }

    public String getDescriptionId() {
        return BuiltInRegistries.ITEM.getKey(this).toLanguageKey("item");
    }

    /** Translatable name; without a loaded language it reads as English made from the id. */
    public Component getName(ItemStack stack) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return Component.translatableWithFallback(getDescriptionId(), Util.englishName(id.getPath()));
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;

        public Properties stacksTo(int size) {
            maxStackSize = size;
            return this;
        }

        /** A damageable item never stacks. */
        public Properties durability(int damage) {
            maxDamage = damage;
            maxStackSize = 1;
            return this;
        }
    }
}
