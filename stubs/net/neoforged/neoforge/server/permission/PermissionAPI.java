// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.PermissionAPI: the default handler, which asks each node's default resolver.
package net.neoforged.neoforge.server.permission;

import java.util.Collection;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.permission.events.PermissionGatherEvent;
import net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public final class PermissionAPI {
    private static Collection<PermissionNode<?>> nodes = List.of();

    private PermissionAPI() {
    }

    public static Collection<PermissionNode<?>> getRegisteredNodes() {
        return nodes;
    }

    public static <T> T getPermission(ServerPlayer player, PermissionNode<T> node,
            PermissionDynamicContext<?>... context) {
        // The node's default resolver always decides here; NeoForge asks the active permission
        // handler.
        return node.getDefaultResolver().resolve(player, player.getUUID(), context);
    }

    /** Posts PermissionGatherEvent.Nodes and keeps the nodes it gathered. */
    public static void initializePermissionAPI() {
        nodes = List.copyOf(NeoForge.EVENT_BUS.post(new PermissionGatherEvent.Nodes()).getNodes());
    }
}
