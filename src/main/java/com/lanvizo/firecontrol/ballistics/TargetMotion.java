package com.lanvizo.firecontrol.ballistics;

/** Target position, velocity and acceleration. */
public record TargetMotion(V3 position, V3 velocity, V3 acceleration) {

    /** Acceleration is projected forward only this far (ticks). */
    public static final double ACCEL_HORIZON = 30;

    public static TargetMotion fixed(V3 position) {
        return new TargetMotion(position, V3.ZERO, V3.ZERO);
    }

    public boolean isMoving() {
        return velocity.lengthSqr() > 1e-6 || acceleration.lengthSqr() > 1e-8;
    }

    /**
     * Predicted position t ticks ahead with constant-acceleration kinematics, the acceleration
     * applied only up to ACCEL_HORIZON; the truncation stays continuous in t.
     */
    public V3 at(double t) {
        double h = Math.min(t, ACCEL_HORIZON);
        // Past the horizon the acceleration stops growing and adds velocity linearly; e.g. t = 40
        // gives 450 + 30*10 = 750, and at t = 30 both branches give 450, so positions are
        // continuous.
        double accelTerm = h * h * 0.5 + ACCEL_HORIZON * Math.max(0, t - ACCEL_HORIZON);
        return new V3(
                position.x() + velocity.x() * t + acceleration.x() * accelTerm,
                position.y() + velocity.y() * t + acceleration.y() * accelTerm,
                position.z() + velocity.z() * t + acceleration.z() * accelTerm);
    }
}
