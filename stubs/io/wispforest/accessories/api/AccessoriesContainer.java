// Stand-in for io.wispforest.accessories.api.AccessoriesContainer as compat/AccessoriesSlots reaches it: one slot type and its cosmetic twin.
package io.wispforest.accessories.api;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;

public class AccessoriesContainer {
    private final Container accessories;
    private final Container cosmetics;

    public AccessoriesContainer(int size) {
        this.accessories = new SimpleContainer(size);
        this.cosmetics = new SimpleContainer(size);
    }

    public Container getAccessories() {
        return accessories;
    }

    public Container getCosmeticAccessories() {
        return cosmetics;
    }

    /** Nothing to do: no client watches these slots here. */
    public void markChanged() {
    }
}
