// Stand-in for Minecraft 1.21.1's net.minecraft.client.main.Main: a headless client with an integrated server, driven by lines on standard input.
package net.minecraft.client.main;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.locale.Language;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerConsole;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Arguments: {@code --gameDir <dir>} (default: the working directory; the world is {@code <dir>/world}),
 * {@code --username <name>} (default Dev), {@code --width}/{@code --height} (default 1280 × 720 pixels),
 * {@code --tick <ms>} (default 50, client and server), {@code --channels none} (a server without the mod's channels).
 * Standard input, one verb a line, one line a tick: see {@link #handle}. Tests drive it in-process with {@link #start}.
 */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Main");
    private final Minecraft minecraft;
    private final MinecraftServer server;
    private final LocalConnection connection;
    private final Collection<ModContainer> mods;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final int tickMillis;
    private GuiGraphics frame;
    private int mouseX, mouseY, waitTicks, tick;
    private boolean running = true;

    private Main(Minecraft minecraft, MinecraftServer server, LocalConnection connection, Collection<ModContainer> mods,
            int tickMillis) {
        this.minecraft = minecraft;
        this.server = server;
        this.connection = connection;
        this.mods = mods;
        this.tickMillis = tickMillis;
        frame = minecraft.render(mouseX, mouseY);
    }

    public static void main(String[] args) throws Exception {
        start(args).run();
    }

    /** Starts the client, its integrated server and the local player's join, in this process. */
    public static Main start(String... args) throws IOException {
        // No window is opened and AWT runs headless, where the game opens a GLFW window.
        System.setProperty("java.awt.headless", "true");
        Map<String, String> options = new HashMap<>();
        // Options are read as name and value pairs with the leading dashes dropped, and unknown
        // names are kept but never read; the game's launcher parses its options with jopt-simple.
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        Path dir = Path.of(options.getOrDefault("gameDir", "")).toAbsolutePath().normalize();
        String name = options.getOrDefault("username", "Dev");
        GameProfile profile = new GameProfile(ServerConsole.offlineId(name), name);
        // 1280 by 720 when not given, where the game's launcher defaults to 854 by 480.
        Window window = new Window(Integer.parseInt(options.getOrDefault("width", "1280")),
                Integer.parseInt(options.getOrDefault("height", "720")));
        Minecraft minecraft = new Minecraft(window, new User(name, profile.getId()));
        Collection<ModContainer> mods = ModLoader.load(Dist.CLIENT);
        // Only the mods' language files are read; the game also loads its own and the resource
        // packs' tables.
        loadLanguage(minecraft.options.languageCode, mods);
        for (ModContainer mod : mods) {
            mod.getEventBus().post(new RegisterKeyMappingsEvent(minecraft.options));
        }
        ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.CLIENT, dir.resolve("config"));
        int tickMillis = Integer.parseInt(options.getOrDefault("tick", "50"));
        MinecraftServer server = MinecraftServer.start(dir, tickMillis);
        LocalConnection connection = new LocalConnection(minecraft, server, !"none".equals(options.get("channels")));
        connection.join(profile);
        return new Main(minecraft, server, connection, mods, tickMillis);
    }

    /** The mods' assets/<modid>/lang/en_us.json, then those of the chosen language over it. */
    private static void loadLanguage(String code, Collection<ModContainer> mods) throws IOException {
        Map<String, String> table = new HashMap<>();
        for (String language : code.equals("en_us") ? new String[] {code} : new String[] {"en_us", code}) {
            for (ModContainer mod : mods) {
                String path = "assets/" + mod.getModId() + "/lang/" + language + ".json";
                for (URL url : Collections.list(Main.class.getClassLoader().getResources(path))) {
                    try (InputStream in = url.openStream()) {
                        JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject()
                                .entrySet().forEach(e -> table.put(e.getKey(), e.getValue().getAsString()));
                    }
                }
            }
        }
        Language.inject(new Language(table));
    }

    private void run() throws InterruptedException {
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                LOGGER.error("Reading standard input failed", e);
            }
            lines.add("stop");
        }, "Input");
        input.setDaemon(true);
        input.start();
        long next = System.nanoTime();
        // One tick, then one frame, per step, where the game renders frames as often as it can
        // between ticks fixed at 20 a second.
        while (running) {
            step();
            next += tickMillis * 1_000_000L;
            TimeUnit.NANOSECONDS.sleep(Math.max(0, next - System.nanoTime()));
        }
        stop();
        System.exit(0);
    }

    /** One tick: the client tick, at most one input line, a frame; every 20 ticks a tab-list update. */
    private void step() {
        minecraft.tick();
        if (waitTicks > 0) {
            waitTicks--;
        } else {
            String line = lines.poll();
            if (line != null && !line.isBlank()) {
                try {
                    handle(line.trim());
                } catch (RuntimeException e) {
                    LOGGER.error("Line '{}' failed", line, e);
                }
            }
        }
        if (tick++ % 20 == 0) {
            connection.refreshPlayers();
        }
        frame = minecraft.render(mouseX, mouseY);
    }

    /** Runs a standard-input line on the calling thread, ticking until it (and a wait it asks for) is done. */
    public void line(String line) throws InterruptedException {
        lines.add(line);
        do {
            step();
            Thread.sleep(tickMillis);
        } while (!lines.isEmpty() || waitTicks > 0);
    }

    /** The strings drawn in the last frame. */
    public List<GuiGraphics.Drawn> drawn() {
        return frame.drawn();
    }

    /** The local player leaves, the server stops and the client config is saved; the process goes on. */
    public void stop() {
        connection.leave();
        server.halt(true);
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.CLIENT);
    }

    /**
     * {@code /command}; {@code key <keys>...} (e.g. ctrl+i, escape, shift+right, a); {@code type <text>};
     * {@code click <x> <y> [right] [shift] [ctrl]}; {@code drag <x1> <y1> <x2> <y2>}; {@code scroll <x> <y> <amount>};
     * {@code wait <ticks>}; {@code screen}; {@code shot <file.png>}; {@code config}; {@code size <width> <height>};
     * {@code stop}; anything else is a server console line.
     */
    private void handle(String line) {
        String[] w = line.split("\\s+");
        Screen screen = minecraft.screen;
        switch (w[0].startsWith("/") ? "/" : w[0]) {
            // The command runs on the server thread as the joined player, instead of going through
            // the client and a command packet as in the game.
            case "/" -> server.call(() -> {
                server.getCommands().performPrefixedCommand(server.getPlayerList().getPlayer(minecraft.getUser().getProfileId())
                        .createCommandSourceStack(), line);
                return null;
            });
            case "key" -> {
                for (int i = 1; i < w.length; i++) {
                    key(w[i]);
                }
            }
            case "type" -> {
                for (char c : line.substring(4).strip().toCharArray()) {
                    if (screen != null) {
                        screen.charTyped(c, 0);
                    }
                }
            }
            case "click" -> {
                int button = line.contains(" right") ? GLFW.GLFW_MOUSE_BUTTON_RIGHT : GLFW.GLFW_MOUSE_BUTTON_LEFT;
                hold(line.contains(" shift"), line.contains(" ctrl"), false);
                mouse(w, 1);
                if (screen != null) {
                    screen.mouseClicked(mouseX, mouseY, button);
                    screen.mouseReleased(mouseX, mouseY, button);
                }
                hold(false, false, false);
            }
            case "drag" -> {
                mouse(w, 1);
                int x = mouseX, y = mouseY;
                mouse(w, 3);
                if (screen != null) {
                    screen.mouseClicked(x, y, GLFW.GLFW_MOUSE_BUTTON_LEFT);
                    screen.mouseDragged(mouseX, mouseY, GLFW.GLFW_MOUSE_BUTTON_LEFT, mouseX - x, mouseY - y);
                    screen.mouseReleased(mouseX, mouseY, GLFW.GLFW_MOUSE_BUTTON_LEFT);
                }
            }
            case "scroll" -> {
                mouse(w, 1);
                if (screen != null) {
                    screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(w[3]));
                }
            }
            case "wait" -> waitTicks = Integer.parseInt(w[1]);
            case "screen" -> {
                System.out.println("Screen: " + (screen == null ? "none" : screen.getClass().getSimpleName() + " "
                        + screen.width + "x" + screen.height));
                for (GuiGraphics.Drawn drawn : frame.drawn()) {
                    System.out.println("  " + drawn.x() + "," + drawn.y() + " " + drawn.text());
                }
            }
            case "shot" -> {
                Path file = Path.of(w[1]).toAbsolutePath();
                try {
                    ImageIO.write(frame.image(), "png", file.toFile());
                } catch (IOException e) {
                    throw new IllegalArgumentException("Cannot write " + file, e);
                }
                System.out.println("Saved the frame to " + file);
            }
            case "config" -> {
                for (ModContainer mod : mods) {
                    var factory = mod.getCustomExtension(IConfigScreenFactory.class);
                    if (factory.isPresent()) {
                        minecraft.setScreen(factory.get().createScreen(mod, screen));
                        break;
                    }
                }
            }
            case "size" -> {
                minecraft.getWindow().setWindowed(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                minecraft.resizeDisplay();
            }
            case "stop" -> running = false;
            default -> ServerConsole.run(server, line);
        }
    }

    private void mouse(String[] w, int from) {
        mouseX = Integer.parseInt(w[from]);
        mouseY = Integer.parseInt(w[from + 1]);
    }

    private static void hold(boolean shift, boolean ctrl, boolean alt) {
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT, shift);
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_CONTROL, ctrl);
        InputConstants.setKeyDown(GLFW.GLFW_KEY_LEFT_ALT, alt);
    }

    /**
     * Presses and releases one key such as "ctrl+shift+a": the open screen gets keyPressed (and charTyped for a
     * printable key without ctrl or alt), or without a screen the key mappings count a click.
     */
    private void key(String keys) {
        String[] parts = keys.toLowerCase().split("\\+");
        String last = parts[parts.length - 1];
        boolean shift = keys.contains("shift+"), ctrl = keys.contains("ctrl+"), alt = keys.contains("alt+");
        int code = switch (last) {
            case "escape", "esc" -> GLFW.GLFW_KEY_ESCAPE;
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "tab" -> GLFW.GLFW_KEY_TAB;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            case "delete" -> GLFW.GLFW_KEY_DELETE;
            case "space" -> GLFW.GLFW_KEY_SPACE;
            case "left" -> GLFW.GLFW_KEY_LEFT;
            case "right" -> GLFW.GLFW_KEY_RIGHT;
            case "up" -> GLFW.GLFW_KEY_UP;
            case "down" -> GLFW.GLFW_KEY_DOWN;
            case "home" -> GLFW.GLFW_KEY_HOME;
            case "end" -> GLFW.GLFW_KEY_END;
            default -> {
                char c = last.length() == 1 ? Character.toUpperCase(last.charAt(0)) : 0;
                if (!(c >= 'A' && c <= 'Z' || c >= '0' && c <= '9')) {
                    throw new IllegalArgumentException("Unknown key " + last);
                }
                yield c;
            }
        };
        int modifiers = (shift ? GLFW.GLFW_MOD_SHIFT : 0) | (ctrl ? GLFW.GLFW_MOD_CONTROL : 0) | (alt ? GLFW.GLFW_MOD_ALT : 0);
        hold(shift, ctrl, alt);
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.keyPressed(code, 0, modifiers);
            char typed = code == GLFW.GLFW_KEY_SPACE ? ' ' : last.length() == 1 ? last.charAt(0) : 0;
            if (typed != 0 && !ctrl && !alt && minecraft.screen == screen) {
                screen.charTyped(shift ? Character.toUpperCase(typed) : typed, modifiers);
            }
        } else {
            // Only a click is counted; the game's keyboard handler also marks the mapping held
            // from press until release.
            KeyMapping.click(InputConstants.getKey(code, 0));
        }
        hold(false, false, false);
    }
}
