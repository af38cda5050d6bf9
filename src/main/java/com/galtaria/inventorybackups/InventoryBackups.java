package com.galtaria.inventorybackups;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(InventoryBackups.MOD_ID)
public final class InventoryBackups {

    public static final String MOD_ID = "inventorybackups";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public InventoryBackups(ModContainer container) {
        // The store itself is started by ChangeTracker when the server starts.
        container.registerConfig(ModConfig.Type.SERVER, Config.SPEC);
    }

    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MOD_ID, path);
    }
}
