package com.galtaria.inventorybackups;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the mod's game tests one after another, batch by batch, on a server ticking every 5 ms: faster than the game,
 * yet slow enough that the store's own thread keeps up within the tests' timeouts.
 */
class GameTests {
    /** The running test and its outcome; touched on the server thread only. */
    private GameTestHelper running;
    private CompletableFuture<Void> outcome;

    @TestFactory
    Stream<DynamicTest> gameTests(@TempDir Path dir) {
        MinecraftServer server = MinecraftServer.start(dir, 5);
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> tick());
        List<Method> tests = ModLoader.scan().stream()
                .filter(type -> type.isAnnotationPresent(GameTestHolder.class)
                        && type.getAnnotation(GameTestHolder.class).value().equals(InventoryBackups.MOD_ID))
                .flatMap(type -> Arrays.stream(type.getDeclaredMethods()))
                .filter(method -> method.isAnnotationPresent(GameTest.class))
                .sorted(Comparator.comparing((Method method) -> method.getAnnotation(GameTest.class).batch())
                        .thenComparing(GameTests::name))
                .toList();
        return tests.stream()
                .map(method -> DynamicTest.dynamicTest(name(method), () -> run(server, method, tests.indexOf(method))))
                .onClose(() -> server.halt(true));
    }

    private static String name(Method method) {
        return method.getDeclaringClass().getSimpleName() + "." + method.getName();
    }

    /** Starts the test between two ticks, each in its own place 100 blocks apart, and waits for its end. */
    private void run(MinecraftServer server, Method method, int place) throws Throwable {
        int timeout = method.getAnnotation(GameTest.class).timeoutTicks();
        CompletableFuture<Void> done = new CompletableFuture<>();
        server.execute(() -> {
            running = new GameTestHelper(server.overworld(), new BlockPos(100 * place, 64, 0), timeout);
            outcome = done;
            try {
                method.invoke(null, running);
            } catch (Throwable t) {
                end(t instanceof InvocationTargetException e ? e.getCause() : t);
            }
        });
        try {
            // A stuck or dead server thread fails the test instead of hanging the build.
            done.get(5, TimeUnit.MINUTES);
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }

    private void tick() {
        try {
            if (running != null && running.tick()) {
                end(null);
            }
        } catch (Throwable t) {
            end(t);
        }
    }

    /** Ends the running test: its mock players leave, then the outcome is reported. */
    private void end(Throwable failure) {
        GameTestHelper helper = running;
        running = null;
        try {
            helper.cleanUp();
        } catch (RuntimeException e) {
            failure = failure == null ? e : failure;
        }
        if (failure == null) {
            outcome.complete(null);
        } else {
            outcome.completeExceptionally(failure);
        }
    }
}
