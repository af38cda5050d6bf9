/*
 * Reads the mod's English lang file from the classpath once, when the class loads, into a
 * key-to-text map. tr builds translatable components with that English as the fallback text. If
 * the file is missing or unreadable, the error is logged and the map is empty, so no key has a
 * fallback.
 */
package com.galtaria.inventorybackups.ui;

import com.galtaria.inventorybackups.InventoryBackups;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Server-side texts: translatable, with the English of the mod's lang file as fallback. */
public final class Texts {
    private static final String LANG = "/assets/inventorybackups/lang/en_us.json";
    /**
     * Filled in the static initializer; any failure gives an empty map instead of failing the
     * class load.
     */
    private static final Map<String, String> ENGLISH = load();

    private Texts() {
    }

    /** A translatable text that a client without the mod still shows in English. */
    public static MutableComponent tr(String key, Object... args) {
        return Component.translatableWithFallback(key, ENGLISH.get(key), args);
    }

    private static Map<String, String> load() {
        try (InputStream in = Texts.class.getResourceAsStream(LANG)) {
            if (in != null) {
                Map<String, String> map = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, String>>() {}.getType());
                // Gson returns null for an empty document, hence the check.
                return map == null ? Map.of() : map;
            }
            // Reached only when the resource is absent; falls through to the empty map.
            InventoryBackups.LOGGER.error("Missing {}", LANG);
        } catch (Exception exception) {
            InventoryBackups.LOGGER.error("Could not read {}", LANG, exception);
        }
        return Map.of();
    }
}
