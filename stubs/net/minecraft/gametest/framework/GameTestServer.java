// Stand-in for Minecraft 1.21.1: net.minecraft.gametest.framework.GameTestServer (with the test runner), runs the @GameTest methods batch by batch.
package net.minecraft.gametest.framework;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

public final class GameTestServer {
    /** The size of the empty template every test gets: an air box walled and roofed with barriers. */
    private static final BlockPos SIZE = new BlockPos(16, 16, 16);
    private static final int SPACING = 24, PER_ROW = 8, BATCH_SPACING = 1024;
    /** Every test run so far, by batch/name, with its failure (null when it passed). */
    public static final Map<String, Throwable> RESULTS = new java.util.LinkedHashMap<>();

    private GameTestServer() {
    }

    /** Called by the launcher; exits non-zero when a test failed. */
    public static void run(String[] args) {
        int failed = runTests(Arrays.asList(args));
        System.exit(failed == 0 ? 0 : 1);
    }

    /** Runs the tests whose batch, method or class.method name is in the names or -Dgametest.filter=a,b (all when none); returns the failure count (1 when a filter matches no test). */
    public static int runTests(List<String> names) {
        List<String> filter = new ArrayList<>(names);
        String prop = System.getProperty("gametest.filter", "");
        if (!prop.isBlank()) filter.addAll(Arrays.asList(prop.split(",")));
        Map<String, List<Method>> batches = new TreeMap<>();
        for (String cls : ModLoader.gameTestHolders().keySet()) {
            Method[] methods;
            try {
                methods = Class.forName(cls).getDeclaredMethods();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            for (Method m : methods) {
                GameTest gt = m.getAnnotation(GameTest.class);
                if (gt == null || !Modifier.isStatic(m.getModifiers())) continue;
                if (!filter.isEmpty() && filter.stream().noneMatch(f -> f.equalsIgnoreCase(gt.batch())
                        || f.equalsIgnoreCase(m.getName()) || f.equalsIgnoreCase(testName(m)))) continue;
                batches.computeIfAbsent(gt.batch(), k -> new ArrayList<>()).add(m);
            }
        }
        if (batches.isEmpty() && !filter.isEmpty()) {
            System.out.printf("[gametest] No test matches %s%n", String.join(",", filter));
            return 1;
        }
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        int passed = 0, failed = 0, batchIndex = 0;
        for (var batch : batches.entrySet()) {
            batch.getValue().sort(Comparator.comparing(Method::getName));
            List<GameTestHelper> tests = new ArrayList<>();
            for (Method m : batch.getValue()) {
                int i = tests.size();
                int x = batchIndex * BATCH_SPACING + (i % PER_ROW) * SPACING, z = (i / PER_ROW) * SPACING;
                int y = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                BlockPos origin = new BlockPos(x, y, z);
                // The structure named by @GameTest template is never loaded here: every test gets
                // this empty barrier box, where the game places that template's structure.
                prepare(level, origin);
                tests.add(new GameTestHelper(m, testName(m), m.getAnnotation(GameTest.class).timeoutTicks(), level, origin, SIZE));
            }
            long next = System.nanoTime();
            while (tests.stream().anyMatch(t -> !t.done)) {
                server.tickServer(() -> true);
                server.runAllTasks();
                for (GameTestHelper t : tests) t.tick();
                // 20 ticks a second, as the game's game-test server.
                next += 50_000_000L;
                LockSupport.parkNanos(next - System.nanoTime());
            }
            for (GameTestHelper t : tests) {
                RESULTS.put(batch.getKey() + "/" + t.name, t.error);
                if (t.error == null) {
                    passed++;
                    System.out.printf("[gametest] PASS %s/%s (%d ticks)%n", batch.getKey(), t.name, t.tick);
                } else {
                    failed++;
                    System.out.printf("[gametest] FAIL %s/%s (%d ticks): %s%n", batch.getKey(), t.name, t.tick, t.error);
                    if (!(t.error instanceof GameTestAssertException)) t.error.printStackTrace(System.out);
                }
            }
            batchIndex++;
        }
        server.halt(false);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        System.out.printf("%d passed, %d failed%n", passed, failed);
        return failed;
    }

    private static String testName(Method m) {
        return (m.getDeclaringClass().getSimpleName() + "." + m.getName()).toLowerCase(Locale.ROOT);
    }

    /** Clears the area to air and walls it (and roofs it) with barriers one block outside. */
    private static void prepare(ServerLevel level, BlockPos origin) {
        for (int dx = -1; dx <= SIZE.getX(); dx++) {
            for (int dz = -1; dz <= SIZE.getZ(); dz++) {
                boolean wall = dx < 0 || dz < 0 || dx == SIZE.getX() || dz == SIZE.getZ();
                for (int dy = 0; dy <= SIZE.getY(); dy++) {
                    boolean barrier = wall || dy == SIZE.getY();
                    level.setBlock(origin.offset(dx, dy, dz), (barrier ? Blocks.BARRIER : Blocks.AIR).defaultBlockState(), 2);
                }
            }
        }
    }
}
