// Stand-in for Minecraft 1.21.1's net.minecraft.world.inventory.tooltip.TooltipComponent: extra tooltip content (a marker).
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
