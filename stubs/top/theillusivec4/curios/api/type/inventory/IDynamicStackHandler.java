// Stand-in for top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler as compat/CuriosSlots reaches it: getSlots, getStackInSlot, setStackInSlot.
package top.theillusivec4.curios.api.type.inventory;

import net.neoforged.neoforge.items.ItemStackHandler;

public class IDynamicStackHandler extends ItemStackHandler {
    public IDynamicStackHandler(int size) {
        super(size);
    }
}
