// Stand-in for Minecraft 1.21.1's net.minecraft.core.component.DataComponents: the item components this mod touches.
package net.minecraft.core.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    private static final Map<String, DataComponentType<?>> BY_ID = new ConcurrentHashMap<>();

    public static final DataComponentType<Integer> MAX_STACK_SIZE = integer("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = integer("max_damage");
    public static final DataComponentType<Integer> DAMAGE = integer("damage");
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            (name, registries) -> StringTag.valueOf(Component.Serializer.toJson(name, registries)),
            (tag, registries) -> {
                Component name = Component.Serializer.fromJson(tag.getAsString(), registries);
                if (name == null) throw new IllegalArgumentException("Null custom name");
                return name;
            });
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = enchantments("enchantments");
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = enchantments("stored_enchantments");
    public static final DataComponentType<Integer> REPAIR_COST = integer("repair_cost");

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String path, BiFunction<T, HolderLookup.Provider, Tag> encoder,
                                                     BiFunction<Tag, HolderLookup.Provider, T> decoder) {
        DataComponentType<T> type = new DataComponentType<>("minecraft:" + path, encoder, decoder);
        BY_ID.put(type.id(), type);
        return type;
    }

    private static DataComponentType<Integer> integer(String path) {
        // No range check here, unlike the game's codecs, which for example reject a negative
        // damage or a stack size above 99.
        return register(path, (value, registries) -> IntTag.valueOf(value), (tag, registries) -> ((NumericTag) tag).getAsInt());
    }

    /** Shape {levels:{"minecraft:sharpness":5}}; an unknown enchantment fails the decode. */
    private static DataComponentType<ItemEnchantments> enchantments(String path) {
        // Handles only the levels form; the game's codec also accepts a bare id-to-level map,
        // keeps show_in_tooltip and range-checks levels.
        return register(path, (value, registries) -> {
            CompoundTag levels = new CompoundTag();
            value.entrySet().forEach(e -> levels.putInt(e.getKey().getRegisteredName(), e.getIntValue()));
            CompoundTag tag = new CompoundTag();
            tag.put("levels", levels);
            return tag;
        }, (tag, registries) -> {
            CompoundTag levels = ((CompoundTag) tag).getCompound("levels");
            ItemEnchantments.Mutable result = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            for (String key : levels.getAllKeys()) {
                ResourceKey<Enchantment> id = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.parse(key));
                result.set(registries.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(id), levels.getInt(key));
            }
            return result.toImmutable();
        });
    }

    /** The registered type for an id, or (for ids this stand-in does not know) a type keeping the raw tag. */
    public static DataComponentType<?> byId(String id) {
        ResourceLocation parsed = ResourceLocation.tryParse(id);
        String key = parsed == null ? id : parsed.toString();
        // Unknown ids pass through as raw tags, whereas the game rejects a component id its
        // registry lacks.
        return BY_ID.computeIfAbsent(key, k -> new DataComponentType<Tag>(k, (tag, registries) -> tag.copy(), (tag, registries) -> tag.copy()));
    }
}
