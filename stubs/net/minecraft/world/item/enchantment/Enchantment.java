// Stand-in for Minecraft 1.21.1's net.minecraft.world.item.enchantment.Enchantment: here only its name.
package net.minecraft.world.item.enchantment;

import net.minecraft.network.chat.Component;

public record Enchantment(Component description) {
}
