// Stand-in for Minecraft 1.21.1's net.minecraft.gametest.framework.GameTestSequence: steps of a game test run over ticks.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.jetbrains.annotations.Nullable;

public class GameTestSequence {
    private final GameTestHelper helper;
    /** Each step runs once per tick until it returns true; the next step then runs in the same tick. */
    private final List<BooleanSupplier> steps = new ArrayList<>();
    private int next;
    @Nullable
    GameTestAssertException waiting;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
    }

    public GameTestSequence thenExecute(Runnable task) {
        return thenExecuteFor(1, task);
    }

    /** Runs the task once per tick, {@code ticks} times. */
    public GameTestSequence thenExecuteFor(int ticks, Runnable task) {
        int[] left = {ticks};
        steps.add(() -> {
            if (left[0] > 0) {
                left[0]--;
                task.run();
            }
            return left[0] == 0;
        });
        return this;
    }

    public GameTestSequence thenIdle(int ticks) {
        int[] left = {ticks};
        steps.add(() -> left[0]-- <= 0);
        return this;
    }

    /** Retries the check every tick for as long as it throws a GameTestAssertException. */
    public GameTestSequence thenWaitUntil(Runnable check) {
        steps.add(() -> {
            try {
                check.run();
            } catch (GameTestAssertException e) {
                waiting = e;
                return false;
            }
            waiting = null;
            return true;
        });
        return this;
    }

    public void thenSucceed() {
        steps.add(() -> {
            helper.succeed();
            return true;
        });
    }

    void tick() {
        while (next < steps.size() && steps.get(next).getAsBoolean()) {
            next++;
        }
    }
}
