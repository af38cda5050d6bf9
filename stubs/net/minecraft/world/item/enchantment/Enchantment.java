// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.enchantment.Enchantment: here only a registry entry.
package net.minecraft.world.item.enchantment;

public final class Enchantment {
}
