// Stand-in for com.tiviacz.travelersbackpack.capability.AttachmentUtils as compat/TravelersBackpackSlots reaches it: each player's back slot.
package com.tiviacz.travelersbackpack.capability;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.player.Player;

public final class AttachmentUtils {
    private static final Map<UUID, ITravelersBackpack> ATTACHMENTS = new ConcurrentHashMap<>();

    private AttachmentUtils() {
    }

    public static Optional<ITravelersBackpack> getAttachment(Player player) {
        return Optional.of(ATTACHMENTS.computeIfAbsent(player.getUUID(), id -> new ITravelersBackpack()));
    }
}
