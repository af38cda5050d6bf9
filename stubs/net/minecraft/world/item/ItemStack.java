// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.ItemStack: item, count and data components.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0, new HashMap<>());
    /** Count as a VarInt (0 = empty), then the item id and a compound of the components. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) {
                    buf.writeVarInt(0);
                    return;
                }
                buf.writeVarInt(stack.getCount());
                // The item goes out as its id text and the components as one NBT compound, unlike
                // Minecraft, which writes the item's numeric registry id followed by a component
                // patch.
                buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.getItem()));
                buf.writeNbt(stack.saveComponents(buf.registryAccess()));
            },
            buf -> {
                int count = buf.readVarInt();
                if (count <= 0) return EMPTY;
                ResourceLocation id = buf.readResourceLocation();
                Item item = BuiltInRegistries.ITEM.get(id);
                if (item == null) throw new IllegalArgumentException("Unknown item: " + id);
                ItemStack stack = new ItemStack(item, count);
                stack.loadComponents(buf.readNbt(), buf.registryAccess());
                return stack;
            });

    @Nullable
    private final Item item;
    private int count;
    /** Only values that differ from the item's defaults. */
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item.asItem(), count, new HashMap<>());
    }

    private ItemStack(@Nullable Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new HashMap<>(components));
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    /** Takes up to amount off this stack and returns it as a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return components.containsKey(type) ? (T) components.get(type) : (T) getItem().defaultComponent(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    /** Sets a value and returns the old one; setting the item's default (or null) clears it. */
    @Nullable
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        @SuppressWarnings("unchecked")
        T old = (T) get(type);
        // In this stub null falls back to the item's default. In Minecraft, null on a component
        // the item has by default records its removal, so get then gives null.
        if (value == null || Objects.equals(value, getItem().defaultComponent(type))) {
            components.remove(type);
        } else {
            components.put(type, value);
        }
        return old;
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    /** Raises the enchantment to at least this level (stored enchantments on an enchanted book). */
    public void enchant(Holder<Enchantment> enchantment, int level) {
        DataComponentType<ItemEnchantments> type = is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
        ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(getOrDefault(type, ItemEnchantments.EMPTY));
        enchantments.upgrade(enchantment, level);
        set(type, enchantments.toImmutable());
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public Optional<TooltipComponent> getTooltipImage() {
        // This stub always returns empty. Minecraft asks the item, so a bundle, for example, gives
        // an image.
        return Optional.empty();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** {id:"minecraft:x", count:N, components:{...}}; components is left out when there are none. */
    public Tag save(HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    /** Writes into the given compound (e.g. one that already holds a Slot byte). */
    public Tag save(HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = (CompoundTag) prefix;
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        CompoundTag saved = saveComponents(registries);
        if (!saved.isEmpty()) tag.put("components", saved);
        return tag;
    }

    /** Empty when the tag is not a valid stack: unknown item, count outside 1-99, or a bad component. */
    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.tryParse(compound.getString("id")));
        int count = compound.contains("count", Tag.TAG_ANY_NUMERIC) ? compound.getInt("count") : 1;
        if (item == null || item == Items.AIR || count < 1 || count > 99) return Optional.empty();
        ItemStack stack = new ItemStack(item, count);
        try {
            stack.loadComponents(compound.getCompound("components"), registries);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    @SuppressWarnings("unchecked")
    private CompoundTag saveComponents(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        components.forEach((type, value) -> tag.put(type.id(), ((DataComponentType<Object>) type).encode(value, registries)));
        return tag;
    }

    @SuppressWarnings("unchecked")
    private void loadComponents(CompoundTag tag, HolderLookup.Provider registries) {
        for (String key : tag.getAllKeys()) {
            DataComponentType<Object> type = (DataComponentType<Object>) DataComponents.byId(key);
            set(type, type.decode(tag.get(key), registries));
        }
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
