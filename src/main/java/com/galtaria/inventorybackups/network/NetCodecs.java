/*
 * Reads and writes the strings, lists, slot-to-item maps, UUIDs and positions that the payloads
 * share, with each write method's layout mirrored by its read method. Each reader checks a length
 * taken from the buffer before allocating and throws IllegalArgumentException past MAX_LIST or
 * MAX_ITEMS.
 */
package com.galtaria.inventorybackups.network;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

// Codecs compartilhados. Tudo com limite estrito: tamanhos fora do limite estouram na leitura
// em vez de alocar listas enormes.
public final class NetCodecs {
    private NetCodecs() {}

    /**
     * Character limit given to both readUtf and writeUtf, so a string written here is never longer
     * than the reader accepts.
     */
    public static final int MAX_STRING = 256;
    public static final int MAX_LIST = 10_000;
    public static final int MAX_ITEMS = 512;

    public static String readString(RegistryFriendlyByteBuf buf) {
        return buf.readUtf(MAX_STRING);
    }

    public static void writeString(RegistryFriendlyByteBuf buf, @Nullable String value) {
        String s = value == null ? "" : value;
        // Truncating first keeps writeUtf from rejecting long text. For example, a 300-character
        // detail is sent as its first 256 characters.
        buf.writeUtf(s.length() > MAX_STRING ? s.substring(0, MAX_STRING) : s, MAX_STRING);
    }

    public static <T> List<T> readList(RegistryFriendlyByteBuf buf, Function<RegistryFriendlyByteBuf, T> reader) {
        int size = buf.readVarInt();
        // The size comes from the sender, so it is checked before new ArrayList(size) allocates. A
        // negative VarInt and a size of 10,001 both throw.
        if (size < 0 || size > MAX_LIST) throw new IllegalArgumentException("List too long: " + size);
        List<T> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(reader.apply(buf));
        return list;
    }

    public static <T> void writeList(RegistryFriendlyByteBuf buf, List<T> list, BiConsumer<RegistryFriendlyByteBuf, T> writer) {
        buf.writeVarInt(list.size());
        for (T item : list) writer.accept(buf, item);
    }

    /** Mapa slot→stack, limitado a MAX_ITEMS entradas. */
    public static Int2ObjectMap<ItemStack> readItems(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // Same guard before the hash map is sized. A repeated slot key overwrites the earlier one,
        // so the map can end up holding fewer entries than size.
        if (size < 0 || size > MAX_ITEMS) throw new IllegalArgumentException("Too many items: " + size);
        Int2ObjectMap<ItemStack> map = new Int2ObjectOpenHashMap<>(size);
        for (int i = 0; i < size; i++) {
            int slot = buf.readVarInt();
            // OPTIONAL_STREAM_CODEC allows empty stacks, so a slot can be sent as explicitly
            // empty.
            ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            map.put(slot, stack);
        }
        return map;
    }

    public static void writeItems(RegistryFriendlyByteBuf buf, Int2ObjectMap<ItemStack> items) {
        buf.writeVarInt(items.size());
        for (Int2ObjectMap.Entry<ItemStack> entry : items.int2ObjectEntrySet()) {
            buf.writeVarInt(entry.getIntKey());
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, entry.getValue());
        }
    }

    @Nullable
    public static UUID readOptionalUuid(RegistryFriendlyByteBuf buf) {
        // A boolean flag comes first, and false means null with no UUID bytes following.
        return buf.readBoolean() ? buf.readUUID() : null;
    }

    public static void writeOptionalUuid(RegistryFriendlyByteBuf buf, @Nullable UUID uuid) {
        buf.writeBoolean(uuid != null);
        if (uuid != null) buf.writeUUID(uuid);
    }

    @Nullable
    public static BlockPos readOptionalPos(RegistryFriendlyByteBuf buf) {
        return buf.readBoolean() ? buf.readBlockPos() : null;
    }

    public static void writeOptionalPos(RegistryFriendlyByteBuf buf, @Nullable BlockPos pos) {
        buf.writeBoolean(pos != null);
        if (pos != null) buf.writeBlockPos(pos);
    }
}
