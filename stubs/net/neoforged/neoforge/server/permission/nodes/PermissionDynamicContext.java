// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.nodes.PermissionDynamicContext: a context value handed to a check.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionDynamicContext<T>(PermissionDynamicContextKey<T> getDynamic, T getValue) {
}
