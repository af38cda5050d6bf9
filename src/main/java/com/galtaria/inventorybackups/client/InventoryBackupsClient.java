/*
 * Client-only entry point. It registers the client config with its generated editing screen and
 * connects the network bridge to ClientSession.receive, so server payloads reach the session.
 */
package com.galtaria.inventorybackups.client;

import com.galtaria.inventorybackups.network.ClientBridge;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

@Mod(value = "inventorybackups", dist = Dist.CLIENT)
public final class InventoryBackupsClient {

    public InventoryBackupsClient(ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        // ConfigurationScreen::new supplies the standard config screen for the spec registered
        // just above.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        ClientBridge.install(ClientSession::receive);
    }
}
