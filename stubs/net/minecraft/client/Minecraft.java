// Stand-in for Minecraft 1.21.1's net.minecraft.client.Minecraft: the client, its screen, HUD, player, connection and a main-thread task queue.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    private static Minecraft instance;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    @Nullable
    public Screen screen;
    @Nullable
    public LocalPlayer player;
    @Nullable
    public ClientLevel level;
    private final Window window;
    private final User user;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public Minecraft(Window window, User user) {
        this.window = window;
        this.user = user;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    @Nullable
    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public Window getWindow() {
        return window;
    }

    public User getUser() {
        return user;
    }

    /** Opens the screen (its fields set and init() run), or closes the open one with null. */
    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** After a window resize: the open screen is laid out again. */
    public void resizeDisplay() {
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /** Queues a task for the client thread; it runs at the start of the next tick. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: queued tasks, the HUD, the screen, then ClientTickEvent.Post. */
    public void tick() {
        for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on the client thread", e);
            }
        }
        gui.tick();
        if (screen != null) {
            screen.tick();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Paints a frame: an empty world, the HUD, then the open screen with the mouse at (mouseX, mouseY). */
    public GuiGraphics render(int mouseX, int mouseY) {
        GuiGraphics g = new GuiGraphics(window.getWidth(), window.getHeight(), window.getGuiScale());
        g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0xFF78A7FF);
        gui.render(g, 0);
        if (screen != null) {
            screen.render(g, mouseX, mouseY, 0);
        }
        return g;
    }
}
