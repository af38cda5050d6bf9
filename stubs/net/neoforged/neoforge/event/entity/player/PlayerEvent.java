// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerEvent: base of the player events and its nested ones.
package net.neoforged.neoforge.event.entity.player;

import java.io.File;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

public abstract class PlayerEvent extends Event {
    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerRespawnEvent extends PlayerEvent {
        public PlayerRespawnEvent(Player player) {
            super(player);
        }
    }

    /** Fired when a player's data file is written. */
    public static class SaveToFile extends PlayerEvent {
        /**
         * The directory and UUID are ignored here; NeoForge keeps them for getPlayerDirectory and
         * getPlayerUUID.
         */
        public SaveToFile(Player player, File playerDirectory, String playerUUID) {
            super(player);
        }
    }
}
