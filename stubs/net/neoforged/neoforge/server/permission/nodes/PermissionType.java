// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.nodes.PermissionType: the value type of a node.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionType<T> {
    private final Class<T> typeToken;

    PermissionType(Class<T> typeToken) {
        this.typeToken = typeToken;
    }

    @Override
    public String toString() {
        return typeToken.getSimpleName();
    }
}
