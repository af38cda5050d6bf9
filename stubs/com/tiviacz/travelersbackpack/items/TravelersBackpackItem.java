// Stand-in for com.tiviacz.travelersbackpack.items.TravelersBackpackItem as compat/TravelersBackpackSlots reaches it: the only item the back slot takes.
package com.tiviacz.travelersbackpack.items;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;

public class TravelersBackpackItem extends Item {
    /** Registered when ModList loads this class, i.e. when the mod is chosen at start. */
    public static final Item STANDARD = Registry.register(BuiltInRegistries.ITEM, "travelersbackpack:standard",
            new TravelersBackpackItem());

    private TravelersBackpackItem() {
        super(new Item.Properties().stacksTo(1));
    }
}
