// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.PlayerSkin: a player's skin texture.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture) {
}
