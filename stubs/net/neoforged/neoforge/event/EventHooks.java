// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks: helpers that fire game events.
package net.neoforged.neoforge.event;

import java.io.File;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class EventHooks {
    public static void firePlayerSavingEvent(Player player, File playerDirectory, String uuid) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.SaveToFile(player, playerDirectory, uuid));
    }
}
