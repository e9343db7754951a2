package com.lanvizo.firecontrol;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

import net.minecraft.gametest.framework.GameTestServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

/** Runs the mod's game tests on the stand-in game-test server: one JUnit result per game test. */
class GameTestsTest {
    @TestFactory
    Stream<DynamicTest> gameTests() {
        Launcher.boot(Dist.DEDICATED_SERVER);
        // Runs with an empty list, and every outcome is collected in RESULTS.
        GameTestServer.runTests(List.of());
        return GameTestServer.RESULTS.entrySet().stream().map(e -> DynamicTest.dynamicTest(e.getKey(), () -> {
            // A null value means the game test passed. A non-null one is thrown, so only that
            // dynamic test fails.
            if (e.getValue() != null) throw e.getValue();
        }));
    }
}
