/*
 * Starts its own client with "--channels none" in a temporary directory, presses ctrl+i and waits
 * one step. It then checks that the translated server_missing text was drawn and that no screen
 * opened. The finally block stops the client even when an assertion fails.
 */
package com.galtaria.inventorybackups.client.screen;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The open key on a server without the mod's channels: a message above the hotbar instead of the screen. */
class OpenKeyWithoutTheModTests {
    @Test
    void openKeyShowsTheServerMissingMessage(@TempDir Path dir) throws Exception {
        Main client = Main.start("--gameDir", dir.toString(), "--tick", "5", "--channels", "none");
        try {
            client.line("key ctrl+i");
            client.line("wait 1");
            // The expected text comes from the same translation key, so the check follows the
            // language file rather than a fixed string.
            String message = Component.translatable("inventorybackups.ui.server_missing").getString();
            assertTrue(client.drawn().stream().anyMatch(d -> d.text().equals(message)), client.drawn()::toString);
            assertNull(Minecraft.getInstance().screen);
        } finally {
            client.stop();
        }
    }
}
