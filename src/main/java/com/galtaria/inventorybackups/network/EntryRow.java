/*
 * Carries one stored Entry to the client as a flat, fixed sequence of fields. of copies the fields
 * from the entry and its context, write puts them on the buffer, and read takes them back in
 * exactly the same order, so write and read must always be changed together.
 */
package com.galtaria.inventorybackups.network;

import com.galtaria.inventorybackups.storage.Entry;
import com.galtaria.inventorybackups.storage.EntryContext;
import com.galtaria.inventorybackups.storage.Trigger;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.jetbrains.annotations.Nullable;

// Representação de rede de uma entrada, achatada; textos nulos viram vazios
public record EntryRow(long time, Trigger trigger, int changed, String dimension, BlockPos pos,
                       String detail, String actor, @Nullable BlockPos containerPos) {

    public static EntryRow of(Entry entry) {
        EntryContext c = entry.context();
        return new EntryRow(entry.time(), entry.trigger(), entry.changed(), c.dimension(), c.pos(),
                c.detail() == null ? "" : c.detail(), c.actor() == null ? "" : c.actor(), c.containerPos());
    }

    public static EntryRow read(RegistryFriendlyByteBuf buf) {
        // Trigger travels as its one-byte id and is resolved with Trigger.byId, and each text
        // field is read through NetCodecs with the MAX_STRING limit.
        return new EntryRow(buf.readLong(), Trigger.byId(buf.readByte()), buf.readVarInt(),
                NetCodecs.readString(buf), buf.readBlockPos(),
                NetCodecs.readString(buf), NetCodecs.readString(buf), NetCodecs.readOptionalPos(buf));
    }

    public static void write(RegistryFriendlyByteBuf buf, EntryRow row) {
        buf.writeLong(row.time);
        buf.writeByte(row.trigger.id());
        buf.writeVarInt(row.changed);
        NetCodecs.writeString(buf, row.dimension);
        buf.writeBlockPos(row.pos);
        NetCodecs.writeString(buf, row.detail);
        NetCodecs.writeString(buf, row.actor);
        // Sent as a presence flag followed by the position only when it is non-null, so a null
        // containerPos survives the round trip.
        NetCodecs.writeOptionalPos(buf, row.containerPos);
    }

    @Nullable
    public BlockPos containerPos() {
        return containerPos;
    }
}
