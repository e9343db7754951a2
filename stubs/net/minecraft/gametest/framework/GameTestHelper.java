// Stand-in for Minecraft 1.21.1: net.minecraft.gametest.framework.GameTestHelper, one running game test: its area, schedule and result.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;

public class GameTestHelper {
    private record Task(long at, Runnable run) {
    }

    final String name;
    final int timeoutTicks;
    private final Method function;
    private final ServerLevel level;
    private final BlockPos origin;
    private final BlockPos size;
    private final List<Task> tasks = new ArrayList<>();
    private final List<Runnable> waits = new ArrayList<>();
    long tick = -1;
    boolean done;
    Throwable error;

    GameTestHelper(Method function, String name, int timeoutTicks, ServerLevel level, BlockPos origin, BlockPos size) {
        this.function = function;
        this.name = name;
        this.timeoutTicks = timeoutTicks;
        this.level = level;
        this.origin = origin;
        this.size = size;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /**
     * Only adds the offset to the origin, where Minecraft also rotates the position by the test's
     * rotation.
     */
    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative);
    }

    /**
     * Spans the fixed box given at construction, where Minecraft returns the bounds of the test's
     * placed structure.
     */
    public AABB getBounds() {
        return new AABB(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + size.getX(), origin.getY() + size.getY(), origin.getZ() + size.getZ());
    }

    public void assertTrue(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    public void succeed() {
        if (done) return;
        done = true;
        for (Entity e : level.getEntitiesOfClass(Entity.class, getBounds().inflate(1.0), e -> !(e instanceof Player))) {
            e.discard();
        }
    }

    void fail(Throwable t) {
        if (done) return;
        done = true;
        error = t;
    }

    /** Checks the condition each tick until it stops throwing an assertion, then succeeds. */
    public void succeedWhen(Runnable condition) {
        waits.add(condition);
    }

    public void onEachTick(Runnable r) {
        for (long t = tick; t < timeoutTicks; t++) tasks.add(new Task(t, r));
    }

    public void runAfterDelay(long delay, Runnable r) {
        tasks.add(new Task(tick + delay, r));
    }

    public Player makeMockPlayer(GameType gameType) {
        return new Player(level, BlockPos.ZERO, 0.0F, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            @Override
            public boolean isSpectator() {
                return gameType == GameType.SPECTATOR;
            }

            @Override
            public boolean isCreative() {
                return gameType.isCreative();
            }
        };
    }

    /** One game tick of this test: the test function on tick 0, due tasks, then the succeedWhen conditions; fails on timeout. */
    void tick() {
        if (done) return;
        if (++tick == 0) {
            try {
                function.invoke(null, this);
            } catch (InvocationTargetException e) {
                fail(e.getCause());
            } catch (IllegalAccessException e) {
                fail(e);
            }
        }
        for (Task t : List.copyOf(tasks)) {
            if (t.at > tick || done) continue;
            tasks.remove(t);
            try {
                t.run.run();
            } catch (Throwable e) {
                fail(e);
            }
        }
        boolean timeout = tick > timeoutTicks;
        for (Runnable w : List.copyOf(waits)) {
            if (done) return;
            try {
                w.run();
                succeed();
            } catch (GameTestAssertException e) {
                if (timeout) fail(e);
            } catch (Throwable e) {
                fail(e);
            }
        }
        if (timeout) fail(new GameTestAssertException("Didn't succeed or fail within " + timeoutTicks + " ticks"));
    }
}
