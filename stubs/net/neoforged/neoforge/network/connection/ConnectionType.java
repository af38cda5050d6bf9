// Stand-in for NeoForge's net.neoforged.neoforge.network.connection.ConnectionType: what kind of peer a connection talks to.
package net.neoforged.neoforge.network.connection;

public enum ConnectionType {
    NEOFORGE, OTHER
}
