// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry: every registered payload, by id and direction.
package net.neoforged.neoforge.network.registration;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> SERVERBOUND = new ConcurrentHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> CLIENTBOUND = new ConcurrentHashMap<>();

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, PacketFlow flow) {

        /** Writes a payload of this type (the caller checked the type id). */
        @SuppressWarnings("unchecked")
        public void encode(RegistryFriendlyByteBuf buf, CustomPacketPayload payload) {
            codec.encode(buf, (T) payload);
        }
    }

    /** A later registration of the same id and direction replaces the earlier one. */
    static void register(Registration<?> registration) {
        (registration.flow() == PacketFlow.SERVERBOUND ? SERVERBOUND : CLIENTBOUND)
                .put(registration.type().id(), registration);
    }

    public static Registration<?> serverbound(ResourceLocation id) {
        return SERVERBOUND.get(id);
    }

    public static Registration<?> clientbound(ResourceLocation id) {
        return CLIENTBOUND.get(id);
    }

    /** The ids of every registered payload, both directions. */
    public static Set<ResourceLocation> channels() {
        Set<ResourceLocation> all = new HashSet<>(SERVERBOUND.keySet());
        all.addAll(CLIENTBOUND.keySet());
        return all;
    }
}
