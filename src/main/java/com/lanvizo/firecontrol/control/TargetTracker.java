package com.lanvizo.firecontrol.control;

import com.lanvizo.firecontrol.ballistics.TargetMotion;
import com.lanvizo.firecontrol.ballistics.V3;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks target motion from periodic sightings.
 *
 * Velocity is taken from the measurement when there is one, otherwise from
 * the change in position, smoothed. Acceleration comes from the change in
 * velocity, smoothed and capped, and is dropped when it is tiny.
 */
public final class TargetTracker {
    /** Cap on the magnitude of the estimated acceleration. */
    private static final double MAX_ACCEL = 0.12;

    private static final Map<String, Track> TRACKS = new HashMap<>();

    private TargetTracker() {}

    private static final class Track {
        long tick;
        V3 pos, vel = V3.ZERO, acc = V3.ZERO;
        long seenMs;
        TargetMotion last;
    }

    public static TargetMotion update(String key, long tick, V3 pos, @Nullable V3 measuredVelocity, boolean grounded) {
        Track t = TRACKS.get(key);
        // Repeated calls in the same tick return the cached motion unchanged, so dt can never be
        // zero.
        if (t!=null && t.tick == tick && t.last != null) return t.last; /* already updated this tick */
        // A gap over 10 ticks, or a tick that goes backwards, restarts the track with zero
        // acceleration.
        if (t == null || tick - t.tick > 10 || tick <= t.tick) {
            t = new Track();
            t.pos = pos;
            t.vel = measuredVelocity != null ? measuredVelocity : V3.ZERO;
            t.tick = tick;
            TRACKS.put(key, t);
        } else {
            double dt = tick - t.tick;
            V3 vel;
            /* A measured velocity is used as it is. */
            if (measuredVelocity != null) {
                vel = measuredVelocity;
            } else {
                /* Velocity from the change in position, low-passed. */
                V3 raw = pos.sub(t.pos).scale(1.0 / dt);
                // Each sample moves the velocity 60% of the way towards the raw finite difference.
                // For example, an old velocity of 0 and a raw value of 1 give 0.6.
                vel = t.vel.add(raw.sub(t.vel).scale(0.6));
            }
            /* Acceleration from the change in velocity, smoothed and capped. */
            V3 rawAcc = vel.sub(t.vel).scale(1.0 / dt);
            // The acceleration moves 25% of the way towards the new raw value on each update, then
            // is clamped to MAX_ACCEL.
            V3 acc = t.acc.add(rawAcc.sub(t.acc).scale(0.25));
            if (acc.length() > MAX_ACCEL) acc = acc.normalize().scale(MAX_ACCEL);
            t.vel = vel;
            t.acc = acc;
            t.pos = pos;
            t.tick = tick;
        }
        t.seenMs = System.currentTimeMillis();
        V3 vel = t.vel, acc = t.acc;
        // Grounded targets have vertical velocity and acceleration removed from the output only;
        // the stored track keeps them.
        if (grounded) { vel = new V3(vel.x(), 0, vel.z()); acc = new V3(acc.x(), 0, acc.z()); }
        /* A tiny acceleration is treated as noise. */
        if (acc.length() < 0.004) acc = V3.ZERO;
        t.last = new TargetMotion(pos, vel, acc);
        return t.last;
    }

    /** Drops tracks not seen for ten seconds. */
    public static void prune() {
        // Pruning uses wall-clock time, not game ticks, so it still advances while ticks are
        // slowed.
        long cutoff = System.currentTimeMillis() - 10_000;
        TRACKS.values().removeIf(t -> t.seenMs < cutoff);
    }
}
