// Stand-in for top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler as compat/CuriosSlots reaches it: one slot type.
package top.theillusivec4.curios.api.type.inventory;

/**
 * A concrete class here with a size fixed at construction, whereas Curios declares
 * ICurioStacksHandler as an interface.
 */
public class ICurioStacksHandler {
    private final IDynamicStackHandler stacks;
    private final IDynamicStackHandler cosmeticStacks;
    private final boolean cosmetic;

    public ICurioStacksHandler(int size, boolean cosmetic) {
        this.stacks = new IDynamicStackHandler(size);
        this.cosmeticStacks = new IDynamicStackHandler(size);
        this.cosmetic = cosmetic;
    }

    public IDynamicStackHandler getStacks() {
        return stacks;
    }

    public IDynamicStackHandler getCosmeticStacks() {
        return cosmeticStacks;
    }

    public boolean hasCosmetic() {
        return cosmetic;
    }
}
