// Stand-in for top.theillusivec4.curios.api.CuriosApi as compat/CuriosSlots reaches it: each player's slot inventory.
package top.theillusivec4.curios.api;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

public final class CuriosApi {
    private static final Map<UUID, ICuriosItemHandler> INVENTORIES = new ConcurrentHashMap<>();

    private CuriosApi() {
    }

    /** Players have one, kept for the whole run; other entities have none. */
    public static Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        return entity instanceof Player
                ? Optional.of(INVENTORIES.computeIfAbsent(entity.getUUID(), id -> new ICuriosItemHandler()))
                : Optional.empty();
    }
}
