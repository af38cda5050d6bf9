// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.PlayerInfo: a tab-list entry (profile and skin).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    /** Offline profiles carry no textures, so the skin is the default one for the UUID. */
    public PlayerSkin getSkin() {
        return DefaultPlayerSkin.get(profile.getId());
    }
}
