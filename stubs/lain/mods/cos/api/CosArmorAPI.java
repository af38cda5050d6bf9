// Stand-in for lain.mods.cos.api.CosArmorAPI as compat/CosmeticArmorSlots reaches it: four cosmetic armor slots per player.
package lain.mods.cos.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.neoforged.neoforge.items.ItemStackHandler;

public final class CosArmorAPI {
    private static final Map<UUID, ItemStackHandler> STACKS = new ConcurrentHashMap<>();

    private CosArmorAPI() {
    }

    public static ItemStackHandler getCAStacks(UUID player) {
        return STACKS.computeIfAbsent(player, id -> new ItemStackHandler(4));
    }
}
