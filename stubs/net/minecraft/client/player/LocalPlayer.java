// Stand-in for Minecraft 1.21.1's net.minecraft.client.player.LocalPlayer: the client's own player.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, new BlockPos(0, 64, 0), 0, profile);
        this.connection = connection;
    }

    /** The action bar is the HUD's overlay message; chat is printed. */
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) {
            Minecraft.getInstance().gui.setOverlayMessage(message, false);
        } else {
            System.out.println("[Chat] " + message.getString());
        }
    }
}
