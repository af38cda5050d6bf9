// Stand-in for dev.gigaherz.toolbelt.slot.BeltAttachment as compat/ToolBeltSlots reaches it: each player's belt slot, which takes only the belt item.
package dev.gigaherz.toolbelt.slot;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.jetbrains.annotations.Nullable;

public class BeltAttachment {
    /** Registered when ModList loads this class, i.e. when the mod is chosen at start. */
    public static final Item BELT = Registry.register(BuiltInRegistries.ITEM, "toolbelt:belt",
            new Item(new Item.Properties().stacksTo(1)));
    private static final Map<UUID, BeltAttachment> PLAYERS = new ConcurrentHashMap<>();
    private ItemStack contents = ItemStack.EMPTY;

    /** Null for entities other than players. */
    @Nullable
    public static BeltAttachment get(LivingEntity entity) {
        return entity instanceof Player ? PLAYERS.computeIfAbsent(entity.getUUID(), id -> new BeltAttachment()) : null;
    }

    public ItemStack getContents() {
        return contents;
    }

    public void setContents(ItemStack stack) {
        contents = stack;
    }

    public boolean canEquip(ItemStack stack) {
        return stack.is(BELT);
    }
}
