// Stand-in for Minecraft 1.21.1's net.minecraft.client.resources.DefaultPlayerSkin: a default skin picked by UUID.
package net.minecraft.client.resources;

import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final int COUNT = 9;

    private DefaultPlayerSkin() {
    }

    public static PlayerSkin get(UUID id) {
        int index = Math.floorMod(id.hashCode(), COUNT);
        return new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/default_" + index + ".png"));
    }
}
