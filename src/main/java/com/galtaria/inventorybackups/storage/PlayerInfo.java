package com.galtaria.inventorybackups.storage;

import java.util.UUID;

/**
 * What the store remembers of a player.
 *
 * @param uuid      the player id
 * @param name      the latest known name
 * @param lastSeen  the newest entry written while the player played
 * @param lastDeath the newest death entry, or {@code 0}
 * @param lastEntry the newest entry of any kind
 */
public record PlayerInfo(UUID uuid, String name, long lastSeen, long lastDeath, long lastEntry)
{
}
