// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.item.ItemEntity: a stack lying in the level, picked up by touch.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import org.jetbrains.annotations.Nullable;

public class ItemEntity extends Entity {
    private ItemStack stack;
    private int pickupDelay;
    @Nullable

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(level);
        setPos(x, y, z);
        this.stack = stack;
    }

    @Override
    public EntityType<?> getType() {
        return EntityType.ITEM;
    }

    public ItemStack getItem() {
        return stack;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    public void setNoPickUpDelay() {
        pickupDelay = 0;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    @Override
    public void tick() {
        // Only the delay counts down here; Minecraft also moves, merges and despawns items, and
        // never counts down a delay of 32767.
        if (pickupDelay > 0) {
            pickupDelay--;
        }
    }

    /** Moves what fits into the player's inventory and posts ItemEntityPickupEvent.Post with the stack as it was. */
    public void playerTouch(Player player) {
        if (isRemoved() || pickupDelay > 0) {
            return;
        }
        // NeoForge also posts a Pre event before this, and gives Post only the count that was
        // actually taken.
        ItemStack original = stack.copy();
        player.getInventory().add(stack);
        NeoForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(player, this, original));
        if (stack.isEmpty()) {
            discard();
        }
    }
}
