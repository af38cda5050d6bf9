// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.ClickType: kinds of menu clicks (only PICKUP is handled).
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP
}
