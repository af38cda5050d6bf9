/*
 * Carries one row of the player list and converts it to and from a buffer. write puts the UUID,
 * the name string, the online flag and three longs in declaration order, and read pulls them back
 * in that same order through the constructor's left-to-right arguments.
 */
package com.galtaria.inventorybackups.network;

import static com.galtaria.inventorybackups.network.NetCodecs.readString;
import static com.galtaria.inventorybackups.network.NetCodecs.writeString;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;

public record PlayerRow(UUID uuid, String name, boolean online, long lastSeen, long lastDeath, long lastEntry) {

    public static PlayerRow read(RegistryFriendlyByteBuf buf) {
        return new PlayerRow(buf.readUUID(), readString(buf), buf.readBoolean(),
                buf.readLong(), buf.readLong(), buf.readLong());
    }

    public static void write(RegistryFriendlyByteBuf buf, PlayerRow row) {
        buf.writeUUID(row.uuid);
        writeString(buf, row.name);
        buf.writeBoolean(row.online);
        buf.writeLong(row.lastSeen);
        buf.writeLong(row.lastDeath);
        buf.writeLong(row.lastEntry);
    }
}
