/*
 * Solves for the same fixed target from the origin once per arc. It checks that the high arc's
 * elevation exceeds the low arc's by more than 0.1 and that its flight lasts longer.
 */
package com.lanvizo.firecontrol.ballistics;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FiringSolverTest {
    private static final ShellModel SHOT = new ShellModel(8.0, -0.05, 0.01, false, 3.0, true, 0);

    @Test
    void highArcIsSteeperAndLonger() {
        TargetMotion target = TargetMotion.fixed(new V3(200, 0, 30));
        FiringSolver.Solution low = new FiringSolver(SHOT, V3.ZERO, V3.ZERO, target, 0.0, 1200)
                .solve(FiringSolver.Arc.LOW, null, 0.05);
        FiringSolver.Solution high = new FiringSolver(SHOT, V3.ZERO, V3.ZERO, target, 0.0, 1200)
                .solve(FiringSolver.Arc.HIGH, null, 0.05);
        assertTrue(high.elevation() > low.elevation() + 0.1, "the high arc must be steeper");
        assertTrue(high.flightTicks() > low.flightTicks());
    }
}
