// Stand-in for com.mrcrayfish.backpacked.item.BackpackItem as compat/BackpackedSlots reaches it: the only item the backpack slots take.
package com.mrcrayfish.backpacked.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public class BackpackItem extends Item {
    /** Registered when ModList loads this class, i.e. when the mod is chosen at start. */
    public static final Item BACKPACK = Registry.register(BuiltInRegistries.ITEM, "backpacked:backpack", new BackpackItem());

    private BackpackItem() {
        super(new Item.Properties().stacksTo(1));
    }
}
