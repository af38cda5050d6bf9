// Stand-in for Minecraft 1.21.1's net.minecraft.client.multiplayer.ClientPacketListener: the client's connection (channels, tab list).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;
import org.jetbrains.annotations.Nullable;

public class ClientPacketListener implements ICommonPacketListener {
    private final Set<ResourceLocation> channels;
    private final Map<UUID, PlayerInfo> playerInfos = new ConcurrentHashMap<>();

    /** The channels are the payload ids both sides registered. */
    public ClientPacketListener(Set<ResourceLocation> channels) {
        this.channels = Set.copyOf(channels);
    }

    @Override
    public boolean hasChannel(ResourceLocation id) {
        return channels.contains(id);
    }

    @Nullable
    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfos.get(id);
    }

    /** A tab-list update: the players online now. */
    public void handlePlayerInfo(Collection<GameProfile> online) {
        playerInfos.keySet().retainAll(online.stream().map(GameProfile::getId).toList());
        online.forEach(p -> playerInfos.putIfAbsent(p.getId(), new PlayerInfo(p)));
    }
}
