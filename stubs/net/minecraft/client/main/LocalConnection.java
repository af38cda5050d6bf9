// Stand-in host's in-process connection (no single Minecraft counterpart): carries payloads as bytes between the client and the integrated server.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.connection.ConnectionType;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LocalConnection implements ServerGamePacketListenerImpl.ClientLink {
    private static final Logger LOGGER = LoggerFactory.getLogger("LocalConnection");
    private final Minecraft minecraft;
    private final MinecraftServer server;
    private final Set<ResourceLocation> channels;
    private final ClientPacketListener listener;
    private final ClientLevel level = new ClientLevel(RegistryAccess.fromBuiltIns());
    private ServerGamePacketListenerImpl serverSide;

    /** Both sides are this process, so the channels both registered are all the registered ones (or none). */
    LocalConnection(Minecraft minecraft, MinecraftServer server, boolean channels) {
        this.minecraft = minecraft;
        this.server = server;
        this.channels = channels ? NetworkRegistry.channels() : Set.of();
        listener = new ClientPacketListener(this.channels);
    }

    /** The client gets its level and player, then the server joins the player as an operator (level 4). */
    void join(GameProfile profile) {
        minecraft.level = level;
        minecraft.player = new LocalPlayer(level, profile, listener);
        PacketDistributor.clientSender = this::sendToServer;
        server.call(() -> {
            // The joining player is made an operator here whatever the world's settings, whereas
            // in the game the owner of an integrated server gets commands only when cheats are
            // allowed.
            server.getPlayerList().op(profile);
            ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
            player.connection.attach(this);
            serverSide = player.connection;
            server.getPlayerList().placeNewPlayer(player);
            return null;
        });
    }

    /** ClientPlayerNetworkEvent.LoggingOut, then the client drops its player and the server removes it. */
    void leave() {
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        PacketDistributor.clientSender = null;
        minecraft.setScreen(null);
        minecraft.player = null;
        minecraft.level = null;
        server.call(() -> {
            if (!serverSide.player.hasDisconnected()) {
                server.getPlayerList().remove(serverSide.player);
            }
            return null;
        });
    }

    /** A tab-list update: the server's online players, collected on its thread. */
    void refreshPlayers() {
        server.execute(() -> {
            List<GameProfile> online = server.getPlayerList().getPlayers().stream().map(Player::getGameProfile).toList();
            minecraft.execute(() -> listener.handlePlayerInfo(online));
        });
    }

    @Override
    public Set<ResourceLocation> channels() {
        return channels;
    }

    @Override
    public void send(CustomPacketPayload.Type<?> type, ByteBuf buf) {
        byte[] bytes = drain(buf);
        Context context = new Context(() -> minecraft.player, minecraft);
        minecraft.execute(() -> receive(NetworkRegistry.clientbound(type.id()), bytes, level.registryAccess(), context));
    }

    /** Chat was printed by the server already; the action bar goes to the HUD. */
    @Override
    public void message(Component message, boolean actionBar) {
        if (actionBar) {
            minecraft.execute(() -> {
                if (minecraft.player != null) {
                    minecraft.player.displayClientMessage(message, true);
                }
            });
        }
    }

    private void sendToServer(CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        NetworkRegistry.Registration<?> registration = NetworkRegistry.serverbound(id);
        if (registration == null) {
            throw new IllegalArgumentException("No server-bound payload registered as " + id);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), level.registryAccess(), ConnectionType.NEOFORGE);
        registration.encode(buf, payload);
        byte[] bytes = drain(buf);
        Context context = new Context(() -> serverSide.player, server);
        server.execute(() -> receive(registration, bytes, server.registryAccess(), context));
    }

    private static byte[] drain(ByteBuf buf) {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        buf.release();
        return bytes;
    }

    /** Decodes the bytes with the registered codec and calls the handler, on the receiving side's main thread. */
    private static <T extends CustomPacketPayload> void receive(NetworkRegistry.Registration<T> registration, byte[] bytes,
            RegistryAccess access, IPayloadContext context) {
        try {
            T payload = registration.codec().decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), access,
                    ConnectionType.NEOFORGE));
            registration.handler().handle(payload, context);
        } catch (RuntimeException e) {
            LOGGER.error("Failed to handle payload {}", registration.type().id(), e);
        }
    }

    private record Context(Supplier<Player> who, Executor main) implements IPayloadContext {
        @Override
        public Player player() {
            return who.get();
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return CompletableFuture.runAsync(task, main);
        }
    }
}
