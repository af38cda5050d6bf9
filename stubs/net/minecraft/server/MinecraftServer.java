// Stand-in for Minecraft 1.21.1's net.minecraft.server.MinecraftServer: one level, players, commands and a 20 Hz server thread that also runs submitted tasks.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.config.ConfigTracker;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinecraftServer implements Executor {
    private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
    private final Path serverDirectory;
    private final Path worldDirectory;
    private final long tickNanos;
    private final RegistryAccess registryAccess = RegistryAccess.fromBuiltIns();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final GameProfileCache profileCache;
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private final Thread thread = new Thread(this::run, "Server thread");
    private volatile boolean running = true;
    private volatile boolean stopped;
    @Nullable
    private volatile Throwable failure;
    private int tickCount;

    private MinecraftServer(Path serverDirectory, int tickMillis) {
        this.serverDirectory = serverDirectory;
        this.worldDirectory = serverDirectory.resolve("world");
        this.tickNanos = tickMillis * 1_000_000L;
        // Only the overworld exists here, so getLevel gives null for the nether and the end, which
        // a vanilla dedicated server creates.
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
        this.profileCache = new GameProfileCache(serverDirectory.resolve("usercache.txt"));
        this.playerList = new PlayerList(this);
    }

    /**
     * Loads the mods (once per process), starts a server with its world in {@code dir/world} and returns
     * once ServerStartedEvent has run. A tick starts every {@code tickMillis} (50: 20 times a second; 0: as fast
     * as it can, running queued tasks between ticks).
     */
    public static MinecraftServer start(Path dir, int tickMillis) {
        ModLoader.load(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer(dir.toAbsolutePath().normalize(), tickMillis);
        server.thread.start();
        try {
            server.started.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (server.failure != null) {
            throw new IllegalStateException("The server failed to start", server.failure);
        }
        return server;
    }

    private void run() {
        try {
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
            PermissionAPI.initializePermissionAPI();
            ConfigTracker.INSTANCE.loadConfigs(ModConfig.Type.SERVER, worldDirectory.resolve("serverconfig"));
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
            LOGGER.info("Done! The server runs in {}", serverDirectory);
            started.countDown();
            long next = System.nanoTime();
            while (running) {
                tick();
                next = Math.max(next + tickNanos, System.nanoTime() - 40 * tickNanos);
                runTasksUntil(tickNanos == 0 ? 0 : next);
            }
        } catch (Throwable t) {
            failure = t;
            LOGGER.error("Encountered an unexpected exception", t);
        }
        started.countDown();
        try {
            shutdown();
        } catch (Throwable t) {
            LOGGER.error("Failed to stop the server cleanly", t);
        }
        stopped = true;
        runTasksUntil(0);
    }

    private void tick() {
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            player.tick();
        }
        // Only ServerTickEvent.Post is posted here; NeoForge's server also posts
        // ServerTickEvent.Pre before each tick, so Pre listeners never run in this stub.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Runs queued tasks until the deadline (System.nanoTime); a deadline of 0 only drains the queue. */
    private void runTasksUntil(long deadline) {
        while (true) {
            long wait = deadline - System.nanoTime();
            Runnable task;
            try {
                task = deadline != 0 && wait > 0 ? tasks.poll(wait, TimeUnit.NANOSECONDS) : tasks.poll();
            } catch (InterruptedException e) {
                return;
            }
            if (task == null) {
                return;
            }
            try {
                task.run();
            } catch (RuntimeException e) {
                LOGGER.error("Error executing task on the server thread", e);
            }
        }
    }

    private void shutdown() {
        LOGGER.info("Stopping server");
        // Nothing is saved during this shutdown, unlike the game, which saves the players and the
        // levels before it stops.
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        playerList.removeAll();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ConfigTracker.INSTANCE.unloadConfigs(ModConfig.Type.SERVER);
    }

    /** Queues a task for the server thread. */
    @Override
    public void execute(Runnable task) {
        if (stopped) {
            throw new RejectedExecutionException("The server has stopped");
        }
        tasks.add(task);
    }

    /** Runs the task on the server thread and waits for its result (directly when already on it). */
    public <T> T call(Supplier<T> task) {
        return isSameThread() ? task.get() : CompletableFuture.supplyAsync(task, this).join();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Stops the server; from another thread, {@code wait} blocks until it has shut down. */
    public void halt(boolean wait) {
        running = false;
        if (wait && !isSameThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Prints a line on the server console. */
    public void print(String line) {
        synchronized (System.out) {
            System.out.println(line);
        }
    }

    public int getTickCount() {
        return tickCount;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public Commands getCommands() {
        return commands;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDirectory.resolve(resource.getId()).normalize();
    }

    public int getProfilePermissions(GameProfile profile) {
        // Every op gets level 4 here; the game returns the level stored in that player's op entry,
        // which can be from 1 to 4.
        return playerList.isOp(profile) ? 4 : 0;
    }

    /** The console: permission level 4, no player, messages printed. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(c -> print(ServerConsole.render(c)), overworld(), 4, "Server", this, null);
    }
}
