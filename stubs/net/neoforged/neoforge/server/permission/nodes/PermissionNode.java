// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.nodes.PermissionNode: a named permission with a default resolver.
package net.neoforged.neoforge.server.permission.nodes;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps only the joined name and the default resolver; the value type and dynamic context keys
 * passed in are dropped, unlike NeoForge's node, which keeps them.
 */
public final class PermissionNode<T> {
    private final String nodeName;
    private final PermissionResolver<T> defaultResolver;

    public PermissionNode(String modId, String nodeName, PermissionType<T> type, PermissionResolver<T> defaultResolver,
            PermissionDynamicContextKey<?>... dynamics) {
        this.nodeName = modId + "." + nodeName;
        this.defaultResolver = defaultResolver;
    }

    /** The stand-in shows no permission list, so the name and description are not kept. */
    public PermissionNode<T> setInformation(Component readableName, Component description) {
        return this;
    }

    public String getNodeName() {
        return nodeName;
    }

    public PermissionResolver<T> getDefaultResolver() {
        return defaultResolver;
    }

    @Override
    public String toString() {
        return nodeName;
    }

    @FunctionalInterface
    public interface PermissionResolver<T> {
        T resolve(@Nullable ServerPlayer player, UUID playerUUID, PermissionDynamicContext<?>... context);
    }
}
