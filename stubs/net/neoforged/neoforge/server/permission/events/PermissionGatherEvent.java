// Stand-in for NeoForge's net.neoforged.neoforge.server.permission.events.PermissionGatherEvent: collects permission nodes.
package net.neoforged.neoforge.server.permission.events;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public abstract class PermissionGatherEvent extends Event {
    /** Fired on the game bus at server start; each listener adds its nodes. */
    public static class Nodes extends PermissionGatherEvent {
        private final Set<PermissionNode<?>> nodes = new LinkedHashSet<>();

        public Nodes() {
        }

        public void addNodes(PermissionNode<?>... toAdd) {
            nodes.addAll(Arrays.asList(toAdd));
        }

        public Collection<PermissionNode<?>> getNodes() {
            return nodes;
        }
    }
}
