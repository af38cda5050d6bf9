// Stand-in for Minecraft 1.21.1's net.minecraft.server.Bootstrap: fills the built-in registries once.
package net.minecraft.server;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;

public final class Bootstrap {
    private static boolean done;

    private Bootstrap() {
    }

    /** Idempotent: loading each class registers its entries. */
    public static synchronized void bootStrap() {
        if (done) return;
        done = true;
        touch(Blocks.AIR, Items.AIR, DataComponents.CUSTOM_NAME, Enchantments.SHARPNESS, EntityType.PLAYER, MenuType.GENERIC_9x3);
    }

    private static void touch(Object... loaded) {
    }
}
