/*
 * Holds the three row records a search reply is built from: items, holders and trail links. Each
 * record has a static write and read pair that must keep one field order. HolderRow and LinkRow
 * also have an of factory that copies from the index package's SearchResult types. Strings,
 * optional UUIDs and optional positions go through NetCodecs helpers, and item samples use
 * ItemStack.OPTIONAL_STREAM_CODEC.
 */
package com.galtaria.inventorybackups.network;

import static com.galtaria.inventorybackups.network.NetCodecs.readOptionalPos;
import static com.galtaria.inventorybackups.network.NetCodecs.readOptionalUuid;
import static com.galtaria.inventorybackups.network.NetCodecs.readString;
import static com.galtaria.inventorybackups.network.NetCodecs.writeOptionalPos;
import static com.galtaria.inventorybackups.network.NetCodecs.writeOptionalUuid;
import static com.galtaria.inventorybackups.network.NetCodecs.writeString;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Search result wire rows. */
public final class SearchRows {
    private SearchRows() {}

    /**
     * sample is encoded with OPTIONAL_STREAM_CODEC, which also accepts an empty stack, so a row
     * can carry no sample item.
     */
    public record ItemRow(String itemId, String fingerprint, String name, ItemStack sample) {
        public static ItemRow read(RegistryFriendlyByteBuf buf) {
            return new ItemRow(readString(buf), readString(buf), readString(buf),
                    ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
        }

        public static void write(RegistryFriendlyByteBuf buf, ItemRow row) {
            writeString(buf, row.itemId);
            writeString(buf, row.fingerprint);
            writeString(buf, row.name);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, row.sample);
        }
    }

    public record HolderRow(java.util.UUID player, String name, int count, int max,
                            long first, long last, long[] ranges) {
        /**
         * Any count of zero or below reads as not holding.
         */
        public boolean holdsNow() { return count > 0; }

        /**
         * Copies field for field and passes holder.ranges() straight through without copying the
         * array here.
         */
        public static HolderRow of(com.galtaria.inventorybackups.index.SearchResult.Holder holder) {
            return new HolderRow(holder.player(), holder.name(), holder.count(), holder.max(),
                    holder.first(), holder.last(), holder.ranges());
        }

        public static HolderRow read(RegistryFriendlyByteBuf buf) {
            java.util.UUID player = buf.readUUID();
            String name = readString(buf);
            int count = buf.readVarInt();
            int max = buf.readVarInt();
            long first = buf.readLong();
            long last = buf.readLong();
            int size = buf.readVarInt();
            // The bound matches write's cap of 256 and is checked before the long array is
            // allocated from the count.
            if (size < 0 || size > 256) throw new IllegalArgumentException("Too many ranges: " + size);
            long[] ranges = new long[size];
            for (int i = 0; i < size; i++) ranges[i] = buf.readLong();
            return new HolderRow(player, name, count, max, first, last, ranges);
        }

        public static void write(RegistryFriendlyByteBuf buf, HolderRow row) {
            buf.writeUUID(row.player);
            writeString(buf, row.name);
            buf.writeVarInt(row.count);
            buf.writeVarInt(row.max);
            buf.writeLong(row.first);
            buf.writeLong(row.last);
            // keeps the newest values, rounded down to an even count so pairs stay intact
            int size = Math.min(row.ranges.length, 256) & ~1;
            // Because size never exceeds 256 and is never odd, every count written here passes the
            // reader's bound check.
            buf.writeVarInt(size);
            // Starts at index length - size, so only the tail of ranges is sent. With 7 ranges,
            // size is 6 and indices 1 to 6 go out; with 300, size is 256 and indices 44 to 299 go
            // out.
            for (int i = 0; i < size; i++) buf.writeLong(row.ranges[row.ranges.length - size + i]);
        }
    }

    public record LinkRow(long time,
                          com.galtaria.inventorybackups.index.SearchResult.LinkKind kind,
                          @Nullable java.util.UUID from, String fromName,
                          java.util.UUID to, String toName,
                          int count, String dimension, BlockPos pos, String container,
                          @Nullable BlockPos containerPos, long gapMillis) {
        /**
         * A null container becomes an empty string, so the row always holds a string for
         * writeString. After the round trip, the reader cannot tell the two apart.
         */
        public static LinkRow of(com.galtaria.inventorybackups.index.SearchResult.TrailLink link) {
            return new LinkRow(link.time(), link.kind(), link.from(), link.fromName(),
                    link.to(), link.toName(), link.count(), link.dimension(), link.pos(),
                    link.container() == null ? "" : link.container(), link.containerPos(),
                    link.gapMillis());
        }

        /**
         * Arguments are read in the same order write emits them: from and containerPos through the
         * optional helpers, to and pos as required values.
         */
        public static LinkRow read(RegistryFriendlyByteBuf buf) {
            return new LinkRow(buf.readLong(), buf.readEnum(com.galtaria.inventorybackups.index.SearchResult.LinkKind.class),
                    readOptionalUuid(buf), readString(buf), buf.readUUID(),
                    readString(buf), buf.readVarInt(), readString(buf), buf.readBlockPos(),
                    readString(buf), readOptionalPos(buf), buf.readLong());
        }

        public static void write(RegistryFriendlyByteBuf buf, LinkRow row) {
            buf.writeLong(row.time);
            buf.writeEnum(row.kind);
            // from may be null, so it takes the optional UUID helper; to just below is written
            // with writeUUID and has no null form.
            writeOptionalUuid(buf, row.from);
            writeString(buf, row.fromName);
            buf.writeUUID(row.to);
            writeString(buf, row.toName);
            buf.writeVarInt(row.count);
            writeString(buf, row.dimension);
            buf.writeBlockPos(row.pos);
            writeString(buf, row.container);
            writeOptionalPos(buf, row.containerPos);
            buf.writeLong(row.gapMillis);
        }
    }
}
