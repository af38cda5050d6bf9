// Stand-in for Minecraft 1.21.1's net.minecraft.server.Main: the dedicated server console; its argument is the run directory (default: the working directory).
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Main");

    private Main() {
    }

    /** Reads console lines from standard input until "stop" or its end, then stops the server. */
    public static void main(String[] args) throws Exception {
        MinecraftServer server;
        try {
            server = MinecraftServer.start(Path.of(args.length > 0 ? args[0] : ""), 50);
        } catch (RuntimeException e) {
            LOGGER.error("Failed to start the server", e);
            System.exit(1);
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) {
                try {
                    ServerConsole.run(server, line);
                } catch (RuntimeException e) {
                    LOGGER.error("Console line '{}' failed", line, e);
                }
            }
        }
        server.halt(true);
        System.exit(0);
    }
}
