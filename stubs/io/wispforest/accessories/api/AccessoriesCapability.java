// Stand-in for io.wispforest.accessories.api.AccessoriesCapability as compat/AccessoriesSlots reaches it: each player's containers.
package io.wispforest.accessories.api;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class AccessoriesCapability {
    private static final Map<UUID, AccessoriesCapability> PLAYERS = new ConcurrentHashMap<>();
    private final Map<String, AccessoriesContainer> containers = Map.of("hat", new AccessoriesContainer(1));

    /** Players have one, kept for the whole run; other entities have none. */
    public static Optional<AccessoriesCapability> getOptionally(LivingEntity entity) {
        return entity instanceof Player
                ? Optional.of(PLAYERS.computeIfAbsent(entity.getUUID(), id -> new AccessoriesCapability()))
                : Optional.empty();
    }

    public Map<String, AccessoriesContainer> getContainers() {
        return containers;
    }
}
