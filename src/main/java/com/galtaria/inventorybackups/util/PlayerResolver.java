/*
 * Resolves a typed player in three steps, the first match winning. First comes an online player
 * whose name matches ignoring case, then text that parses as a UUID, named through SearchChat.name
 * with any stored name as a hint. Last comes a name looked up in the backup store. Without a
 * store, UUIDs still resolve but offline names do not.
 */
package com.galtaria.inventorybackups.util;

import com.galtaria.inventorybackups.backup.BackupService;
import com.galtaria.inventorybackups.storage.BackupStore;
import com.galtaria.inventorybackups.storage.PlayerInfo;
import com.galtaria.inventorybackups.ui.SearchChat;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Turns what an admin typed into a player: an online name, a UUID or a stored name, ignoring case. */
public final class PlayerResolver {
    private PlayerResolver() {
    }

    public record ResolvedPlayer(UUID uuid, String name) {
    }

    /** Empty when nobody matches; never throws. */
    public static Optional<ResolvedPlayer> resolve(MinecraftServer server, String input) {
        // Surrounding spaces are ignored, and blank input matches nobody.
        String text = input.trim();
        if (text.isEmpty()) {
            return Optional.empty();
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.getScoreboardName().equalsIgnoreCase(text)) {
                return Optional.of(new ResolvedPlayer(player.getUUID(), player.getScoreboardName()));
            }
        }
        BackupStore store = BackupService.store();
        try {
            // Any valid UUID resolves, even one with no stored player info; its name then falls
            // back as SearchChat.name does.
            UUID uuid = UUID.fromString(text);
            PlayerInfo info = store == null ? null : store.playerInfo(uuid);
            String stored = info == null ? null : info.name();
            return Optional.of(new ResolvedPlayer(uuid, SearchChat.name(server, uuid, stored)));
        } catch (IllegalArgumentException notUuid) {
            // Not a UUID, so a stored name.
        }
        // Reached only when the text is not a UUID; the store does the name lookup.
        return store == null ? Optional.empty()
                : store.playerByName(text).map(info -> new ResolvedPlayer(info.uuid(), info.name()));
    }
}
