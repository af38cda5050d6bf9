// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContextKey: names a piece of check-time context.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionDynamicContextKey<T>(Class<T> typeToken, String name) {
}
