/*
 * Hooks the mod's backup and search command trees into the server's command dispatcher whenever
 * the command registration event fires.
 */
package com.galtaria.inventorybackups.event;

import com.galtaria.inventorybackups.command.BackupCommands;
import com.galtaria.inventorybackups.command.SearchCommands;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The subscriber annotation attaches the static handlers below to the event bus automatically.
 */
@EventBusSubscriber(modid = "inventorybackups")
public final class ServerEvents {

    private ServerEvents() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        BackupCommands.register(event.getDispatcher());
        SearchCommands.register(event.getDispatcher());
    }
}
