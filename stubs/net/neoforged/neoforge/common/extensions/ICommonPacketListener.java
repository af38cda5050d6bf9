// Stand-in for NeoForge's net.neoforged.neoforge.common.extensions.ICommonPacketListener: which payload channels a connection has.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public interface ICommonPacketListener {
    boolean hasChannel(ResourceLocation id);

    default boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return hasChannel(type.id());
    }

    default boolean hasChannel(CustomPacketPayload payload) {
        return hasChannel(payload.type());
    }
}
