// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.MenuType: the registered kinds of menus.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = register("generic_9x3");
    public static final MenuType<ChestMenu> GENERIC_9x6 = register("generic_9x6");

    /**
     * No menu factory is kept, so a type here cannot build its menu as Minecraft's can.
     */
    private static <T extends AbstractContainerMenu> MenuType<T> register(String id) {
        return Registry.register(BuiltInRegistries.MENU, id, new MenuType<T>());
    }
}
