package com.lanvizo.firecontrol.ballistics;

/**
 * Per-tick shell flight model.
 */
public record ShellModel(double muzzleSpeed, double gravity, double drag, boolean quadraticDrag,
                         double spawnDistance, boolean inheritVelocity, int lifetimeTicks) {

    /**
     * Advances one tick: the acceleration is gravity plus drag opposing the velocity (linear or
     * quadratic in speed, never more than the current speed), the position moves by
     * {@code v + 0.5 * a}, then the acceleration is added to the velocity. Mutates p and v in place.
     */
    public void step(double[] p, double[] v) {
        double speed = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        double dx = 0, dy = gravity, dz = 0;
        if (speed > 1e-9 && drag > 0) {
            double intensity = drag * speed;
            if (quadraticDrag) intensity *= speed;
            // Capping the drag at the current speed means drag can at most stop the shell within a
            // tick, never reverse it.
            intensity = Math.min(intensity, speed) / speed;
            dx -= v[0] * intensity;
            dy -= v[1] * intensity;
            dz -= v[2] * intensity;
        }
        // Adding half the acceleration is exact integration for acceleration held constant over
        // the tick.
        p[0] += v[0] + dx * 0.5;
        p[1] += v[1] + dy * 0.5;
        p[2] += v[2] + dz * 0.5;
        v[0] += dx;
        v[1] += dy;
        v[2] += dz;
    }
}
