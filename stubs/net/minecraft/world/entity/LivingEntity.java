// Stand-in for Minecraft 1.21.1's net.minecraft.world.entity.LivingEntity: an entity that can die and drop its items.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public abstract class LivingEntity extends Entity {
    protected boolean dead;

    protected LivingEntity(Level level) {
        super(level);
    }

    public void kill() {
        die(DamageSource.GENERIC_KILL);
    }

    /** Posts LivingDeathEvent (a cancel keeps it alive), then the drops with LivingDropsEvent. */
    public void die(DamageSource source) {
        if (isRemoved() || dead || NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        dead = true;
        List<ItemEntity> drops = new ArrayList<>();
        dropEquipment(drops);
        for (ItemEntity drop : NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).getDrops()) {
            level().addFreshEntity(drop);
        }
    }

    /** Adds the item entities this death drops. */
    protected void dropEquipment(List<ItemEntity> drops) {
    }
}
