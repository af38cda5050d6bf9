// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext: what a payload handler is given.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

public interface IPayloadContext {
    ICommonPacketListener listener();

    Player player();

    /** Runs the task on the main thread of the receiving side. */
    CompletableFuture<Void> enqueueWork(Runnable task);

    <T> CompletableFuture<T> enqueueWork(Supplier<T> task);

    PacketFlow flow();

    void handle(CustomPacketPayload payload);

    void finishCurrentTask(ConfigurationTask.Type type);
}
