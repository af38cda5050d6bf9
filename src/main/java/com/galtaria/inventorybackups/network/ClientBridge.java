package com.galtaria.inventorybackups.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

// Ponte server→cliente: o lado cliente instala o receiver; até lá os payloads recebidos são ignorados.
public final class ClientBridge {
    private ClientBridge() {}

    /**
     * Volatile, so an install made on one thread is seen by the thread that runs the queued work.
     */
    private static volatile Consumer<CustomPacketPayload> receiver = p -> {};

    public static void install(Consumer<CustomPacketPayload> clientReceiver) {
        receiver = clientReceiver;
    }

    static void receive(CustomPacketPayload payload, IPayloadContext ctx) {
        // The receiver is read when the queued work runs, not when the packet arrives.
        ctx.enqueueWork(() -> receiver.accept(payload));
    }
}
