// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.nodes.PermissionTypes: the built-in node value types.
package net.neoforged.neoforge.server.permission.nodes;

public final class PermissionTypes {
    public static final PermissionType<Boolean> BOOLEAN = new PermissionType<>(Boolean.class);

    private PermissionTypes() {
    }
}
