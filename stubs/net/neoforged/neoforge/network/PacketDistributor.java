// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: encodes payloads and hands them to a connection.
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import java.util.function.Consumer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class PacketDistributor {
    /** Where a client sends server-bound payloads; set by the client side, nothing is sent while unset. */
    public static volatile Consumer<CustomPacketPayload> clientSender;

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        send(player, payload);
        for (CustomPacketPayload more : payloads) {
            send(player, more);
        }
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Consumer<CustomPacketPayload> sender = clientSender;
        if (sender != null) {
            sender.accept(payload);
            for (CustomPacketPayload more : payloads) {
                sender.accept(more);
            }
        }
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        var registration = NetworkRegistry.clientbound(payload.type().id());
        if (registration == null) {
            throw new IllegalArgumentException("No client-bound payload registered as " + payload.type().id());
        }
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.server.registryAccess(), ConnectionType.NEOFORGE);
        registration.encode(buf, payload);
        player.connection.send(payload.type(), buf);
    }
}
