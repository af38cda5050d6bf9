// Stand-in for Minecraft 1.21.1's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection, talking to an attached client link if any.
package net.minecraft.server.network;

import io.netty.buffer.ByteBuf;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;
import org.jetbrains.annotations.Nullable;

public class ServerGamePacketListenerImpl implements ICommonPacketListener {
    /** What a connected client receives; without one, payloads are dropped and no channel exists. */
    public interface ClientLink {
        Set<ResourceLocation> channels();

        void send(CustomPacketPayload.Type<?> type, ByteBuf buf);

        void message(Component message, boolean actionBar);
    }

    public ServerPlayer player;
    @Nullable
    private ClientLink link;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void attach(@Nullable ClientLink link) {
        this.link = link;
    }

    @Override
    public boolean hasChannel(ResourceLocation id) {
        return link != null && link.channels().contains(id);
    }

    public void send(CustomPacketPayload.Type<?> type, ByteBuf buf) {
        if (link != null) {
            link.send(type, buf);
        } else {
            // With no link the buffer is released and the payload dropped, where the real listener
            // sends it over the network.
            buf.release();
        }
    }

    public void sendMessage(Component message, boolean actionBar) {
        if (link != null) {
            link.message(message, actionBar);
        }
    }
}
