package com.galtaria.inventorybackups.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

/**
 * The configurable open key asks the server to open the screen and shows a message when
 * the server does not support it.
 */
@EventBusSubscriber(modid = "inventorybackups", value = Dist.CLIENT)
public final class KeyBindings {

    public static final KeyMapping OPEN = new KeyMapping(
            "key.inventorybackups.open",
            KeyConflictContext.IN_GAME,
            KeyModifier.CONTROL,
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_I,
            "key.categories.inventorybackups");

    private KeyBindings() {
    }

    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(OPEN);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The loop drains every press queued since the last tick, so quick repeated presses each
        // send their own request.
        while (OPEN.consumeClick()) {
            Minecraft minecraft = Minecraft.getInstance();
            if (!ClientSession.requestOpen()) {
                // requestOpen returns false when there is no connection or the server does not
                // register the open payload.
                minecraft.gui.setOverlayMessage(Component.translatable("inventorybackups.ui.server_missing"), false);
            }
        }
    }
}
