// Stand-in for Minecraft 1.21.1's net.minecraft.network.chat.ComponentSerialization: Components on the wire (as JSON text).
package net.minecraft.network.chat;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    private static final int MAX_LENGTH = 262144;
    /**
     * The game sends components over this codec as NBT. This stub sends them as length-capped JSON
     * text instead.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = StreamCodec.of(
            (buf, component) -> buf.writeUtf(Component.Serializer.toJson(component, buf.registryAccess()), MAX_LENGTH),
            buf -> Component.Serializer.fromJson(buf.readUtf(MAX_LENGTH), buf.registryAccess()));

    private ComponentSerialization() {
    }
}
