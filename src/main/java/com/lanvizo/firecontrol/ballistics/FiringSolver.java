package com.lanvizo.firecontrol.ballistics;

import java.util.ArrayList;
import java.util.List;

/**
 * Firing solver for one gun.
 *
 * <p>For a candidate launch direction, {@link #approach} runs the shell simulation against the
 * target's predicted motion and reports the closest approach. For the initial search, the problem
 * is reduced to the vertical plane through the target: {@link #planar} flies an arc at a given
 * elevation to the target's horizontal range and returns the height error, whose sign changes are
 * bracketed and bisected.
 *
 * <p>The planar estimate is then <em>refined</em> in 3D: the shell is flown with launch directions
 * {@code (az, el)}, {@code (az+h, el)} and {@code (az, el+h)}, and the resulting 2x2 error map is
 * solved for a corrected launch direction, with a backtracking step that only accepts
 * improvements.
 */
public final class FiringSolver {

    public enum Arc { LOW, HIGH }

    private static final double MAX_ELEVATION = Math.toRadians(89.5);
    private static final double SCAN_STEP = Math.toRadians(2);

    private final ShellModel shell;
    private final V3 pivot;
    private final V3 shooterVelocity;
    private final TargetMotion target;
    private final double latency;
    private final int maxTicks;

    private int simulations;

    public FiringSolver(ShellModel shell, V3 pivot, V3 shooterVelocity, TargetMotion target,
                        double latency, int maxTicks) {
        this.shell = shell;
        this.pivot = pivot;
        // Without inherit, the muzzle velocity is purely dir * muzzleSpeed, so the shooter's
        // motion is dropped once here rather than tested on every flight.
        this.shooterVelocity = shell.inheritVelocity() ? shooterVelocity : V3.ZERO;
        this.target = target;
        this.latency = latency;
        int span = maxTicks;
        // A lifetime of 0 or below means unlimited, so only a positive lifetime shortens the
        // simulation span; the result is at least 1 tick.
        if (shell.lifetimeTicks() > 0) span = Math.min(span, shell.lifetimeTicks());
        this.maxTicks = Math.max(1, span);
    }

    /** A fresh solver over the same inputs, with its simulation counter reset. */
    public FiringSolver copy() {
        // Passing the already-resolved shooterVelocity and maxTicks is safe: the constructor's
        // zeroing and min/max are idempotent on their own outputs.
        return new FiringSolver(shell, pivot, shooterVelocity, target, latency, maxTicks);
    }

    public int simulations() {
        return simulations;
    }

    // ---- core simulation ---------------------------------------------------------------------

    public V3 spawnPoint(V3 dir) {
        return pivot.add(dir.scale(shell.spawnDistance()));
    }

    /**
     * Flies a shell along a launch direction against the moving target for up to maxTicks.
     * Returns the closest-approach miss distance, the world-space offset shell - target at that
     * point, the closest-approach time, the shell's velocity there, and its interpolated position.
     */
    public Approach approach(V3 dir) {
        simulations++;
        V3 spawn = spawnPoint(dir);
        double[] p = {spawn.x(), spawn.y(), spawn.z()};
        double[] v = {dir.x() * shell.muzzleSpeed() + shooterVelocity.x(),
                      dir.y() * shell.muzzleSpeed() + shooterVelocity.y(),
                      dir.z() * shell.muzzleSpeed() + shooterVelocity.z()};

        // Flights are abandoned once descending more than 512 below the lower of pivot and target,
        // since no approach can improve below that.
        double floor = Math.min(pivot.y(), target.position().y()) - 512;
        double best = Double.MAX_VALUE;
        V3 bestOffset = V3.ZERO;
        V3 bestPoint = spawn;
        V3 bestVel = new V3(v[0], v[1], v[2]);
        double bestTime = 0;
        // Target time is offset by latency, so shell tick k is compared with the target at latency
        // + k.
        V3 tNow = target.at(latency);

        for (int k = 0; k < maxTicks; k++) {
            double px = p[0], py = p[1], pz = p[2];
            double vx = v[0], vy = v[1], vz = v[2];
            shell.step(p, v);
            V3 tNext = target.at(latency + k + 1);

            // Shell and target are both treated as moving linearly within a tick, so the relative
            // offset goes linearly from r0 to r1.
            double r0x = px - tNow.x(), r0y = py - tNow.y(), r0z = pz - tNow.z();
            double r1x = p[0] - tNext.x(), r1y = p[1] - tNext.y(), r1z = p[2] - tNext.z();

            double dx = r1x - r0x, dy = r1y - r0y, dz = r1z - r0z;
            double dd = dx * dx + dy * dy + dz * dz;
            // s is the fraction of the tick that minimises |r0 + s*(r1 - r0)|, clamped to the
            // tick; e.g. r0 = (4,0,0), r1 = (-4,0,0) gives s = 0.5 and a miss of 0. When the
            // relative motion is negligible, s = 0 avoids dividing by ~0.
            double s = dd > 1e-12
                    ? clamp(-(r0x * dx + r0y * dy + r0z * dz) / dd, 0, 1) : 0;

            double rx = r0x + dx * s, ry = r0y + dy * s, rz = r0z + dz * s;
            double dist = Math.sqrt(rx * rx + ry * ry + rz * rz);

            if (dist < best) {
                best = dist;
                bestOffset = new V3(rx, ry, rz);
                // Time is in ticks from launch, fractional within the tick, matching the target
                // clock passed to target.at.
                bestTime = k + s;
                bestPoint = new V3(px + (p[0] - px) * s, py + (p[1] - py) * s, pz + (p[2] - pz) * s);
                bestVel = new V3(vx + (v[0] - vx) * s, vy + (v[1] - vy) * s, vz + (v[2] - vz) * s);
            } else if (k > 3 && dist > best + 2.0 && (r1x * v[0] + r1z * v[2]) > 0) {
                break; // receding with nothing converging
            }
            if (p[1] < floor && v[1] < 0) break;
            tNow = tNext;
        }
        return new Approach(best, bestOffset, bestTime, bestVel, bestPoint);
    }

    /** World positions of a shell flown along {@code dir} for up to {@code untilTicks} ticks. */
    public List<V3> path(V3 dir, double untilTicks) {
        V3 spawn = spawnPoint(dir);
        double[] p = {spawn.x(), spawn.y(), spawn.z()};
        double[] v = {dir.x() * shell.muzzleSpeed() + shooterVelocity.x(),
                      dir.y() * shell.muzzleSpeed() + shooterVelocity.y(),
                      dir.z() * shell.muzzleSpeed() + shooterVelocity.z()};
        List<V3> out = new ArrayList<>();
        out.add(spawn);
        // Capped at maxTicks so a preview never flies further than approach would simulate.
        int n = (int) Math.min(maxTicks, Math.ceil(untilTicks));
        for (int k = 0; k < n; k++) {
            shell.step(p, v);
            out.add(new V3(p[0], p[1], p[2]));
        }
        return out;
    }

    // ---- planar intercept --------------------------------------------------------------------

    /**
     * One arc at elevation {@code el} in its vertical plane. Returns {height error, time of flight}
     * where height error = shellHeight - h at horizontal range d, or NaN for both if the shell
     * never reaches that range.
     */
    private double[] planar(double el, double d, double h) {
        simulations++;
        double c = Math.cos(el), sn = Math.sin(el);
        // The plane is x = horizontal range, y = height; spawn offset and muzzle speed are split
        // by cos/sin of the elevation. The shooter's velocity is ignored in this estimate.
        double[] p = {c * shell.spawnDistance(), sn * shell.spawnDistance(), 0};
        double[] v = {c * shell.muzzleSpeed(), sn * shell.muzzleSpeed(), 0};
        // A target closer than the spawn distance is already passed at launch, so the error is
        // taken at spawn with zero flight time.
        if (p[0] >= d) return new double[]{p[1] - h, 0};
        for (int k = 0; k < maxTicks; k++) {
            double px = p[0], py = p[1];
            shell.step(p, v);
            if (p[0] >= d) {
                // Linear interpolation inside the tick that crosses range d; e.g. px = 90, p[0] =
                // 110, d = 100 gives f = 0.5 and a time of k + 0.5. The max guards a zero-length
                // step.
                double f = (d - px) / Math.max(1e-9, p[0] - px);
                return new double[]{py + (p[1] - py) * f - h, k + f};
            }
            // give up once horizontal speed is gone or the shell has fallen far below the target
            if (v[0] < 1e-4 || (v[1] < 0 && p[1] < h - 1024)) break;
        }
        return new double[]{Double.NaN, Double.NaN};
    }

    /** All elevations in [from, to] where the intercept error changes sign. */
    private List<Double> planarRoots(double d, double h, double from, double to, double step) {
        List<Double> roots = new ArrayList<>();
        double prevEl = from;
        double prev = planar(prevEl, d, h)[0];
        for (double el = from + step; el <= to + 1e-9; el += step) {
            double cur = planar(el, d, h)[0];
            if (!Double.isNaN(prev) && !Double.isNaN(cur)
                    && (prev == 0 || prev * cur < 0)) {
                roots.add(bisect(prevEl, el, prev, d, h));
            }
            // A NaN sample still moves prevEl but blanks prev, so no bracket spans a range the
            // shell cannot reach.
            if (!Double.isNaN(cur)) {
                prevEl = el;
                prev = cur;
            } else {
                prevEl = el;
                prev = Double.NaN;
            }
        }
        return roots;
    }

    private double bisect(double lo, double hi, double fLo, double d, double h) {
        // 28 halvings shrink a 2-degree bracket to about 1e-10 rad.
        for (int i = 0; i < 28; i++) {
            double mid = (lo + hi) * 0.5;
            double f = planar(mid, d, h)[0];
            if (Double.isNaN(f)) {
                // An unreachable midpoint is treated as lying beyond the root, toward hi.
                hi = mid;
            } else if ((f < 0) == (fLo < 0)) {
                lo = mid;
                fLo = f;
            } else {
                hi = mid;
            }
        }
        return (lo + hi) * 0.5;
    }

    // ---- 3D miss refinement ------------------------------------------------------------------

    /**
     * Residual of an arc in a frame across its arrival direction w: the closest-approach offset
     * dotted with e1 = normalize(cross(w, UP)) and with e2 = cross(e1, w), plus the
     * closest-approach miss. Returns {ex, ey, miss}.
     */
    private double[] error(double az, double el) {
        Approach a = approach(V3.fromAngles(az, el));
        V3 w = a.shellVelocity().normalize();
        V3 e1 = w.cross(V3.UP);
        // When the arrival direction is vertical the cross product vanishes, so the horizontal
        // axis perpendicular to the azimuth is used instead.
        if (e1.lengthSqr() < 1e-10) e1 = new V3(-Math.sin(az), 0, Math.cos(az));
        e1 = e1.normalize();
        // e1 and e2 both lie across w, so the along-track part of the offset never enters the 2x2
        // system.
        V3 e2 = e1.cross(w);
        return new double[]{a.offset().dot(e1), a.offset().dot(e2), a.miss()};
    }

    /**
     * Closes the closest-approach miss by correcting the launch direction. The shell is flown with
     * {az, el}, {az+h, el}, {az, el+h}; the finite-difference Jacobian of the error is inverted to
     * get a correction step, which is capped and backtracked until it reduces the miss. Stops when
     * the miss is within tolerance or no step improves it.
     */
    private double[] refine(double az, double el, double tolerance) {
        double[] e = error(az, el);
        double h = 1e-4;
        for (int it = 0; it < 24 && e[2] > tolerance; it++) {
            double[] ea = error(az + h, el);
            // Near the +89.5° limit the elevation probe steps down instead, so it never passes the
            // limit and the difference is divided by the step actually taken.
            double hEl = el + h > MAX_ELEVATION ? -h : h;
            double[] ee = error(az, el + hEl);
            double j11 = (ea[0] - e[0]) / h, j21 = (ea[1] - e[1]) / h;
            double j12 = (ee[0] - e[0]) / hEl, j22 = (ee[1] - e[1]) / hEl;
            double det = j11 * j22 - j12 * j21;
            if (Math.abs(det) < 1e-12) break;
            // Newton step: solves J * (dAz, dEl) = -(ex, ey) by Cramer's rule.
            double dAz = -(j22 * e[0] - j12 * e[1]) / det;
            double dEl = -(-j21 * e[0] + j11 * e[1]) / det;
            // cap a single step
            double len = Math.hypot(dAz, dEl);
            double cap = Math.toRadians(8);
            if (len > cap) {
                dAz *= cap / len;
                dEl *= cap / len;
            }
            // halve the step until it reduces the miss, at most six tries
            boolean improved = false;
            // Tries λ = 1, 1/2, ... 1/32; a step is accepted only if it strictly lowers the miss,
            // so e[2] never increases.
            for (double lambda = 1; lambda > 1 / 64.0; lambda *= 0.5) {
                double nAz = az + dAz * lambda, nEl = clampEl(el + dEl * lambda);
                double[] ne = error(nAz, nEl);
                if (ne[2] < e[2]) {
                    az = nAz;
                    el = nEl;
                    e = ne;
                    improved = true;
                    break;
                }
            }
            if (!improved) break;
        }
        return new double[]{az, el, e[2]};
    }

    // ---- top-level ---------------------------------------------------------------------------

    /**
     * Full solve: try the warm start first, otherwise locate the arc's crossing in the vertical
     * plane toward the target's predicted position, then refine the 3D miss.
     *
     * @param warm warm start {azimuth, elevation} (last good solution), or null
     * @return null if no arc of this type can reach the target
     */
    public Solution solve(Arc arc, double[] warm, double tolerance) {
        return solve(arc, warm, tolerance, true);
    }

    /**
     * @param allowCold when false, a solve the warm refine can't finish returns null instead of
     *                  running a full scan-and-bisect.
     */
    public Solution solve(Arc arc, double[] warm, double tolerance, boolean allowCold) {
        // A shell with no muzzle speed cannot be aimed, so there is nothing to solve.
        if (shell.muzzleSpeed() <= 1e-6) return null;

        if (warm != null) {
            double[] r = refine(warm[0], warm[1], tolerance);
            // if the corrected elevation moved far from the warm one, the crossing jumped to
            // the other branch — fall through to a clean solve
            if (r[2] <= tolerance && Math.abs(r[1] - warm[1]) < Math.toRadians(20)) {
                return finish(arc, r);
            }
        }
        if (!allowCold) return null;

        // iterate arrival time against the moving target
        V3 aim = target.at(latency);
        double el = Double.NaN;
        double az = 0;
        for (int i = 0; i < 4; i++) {
            V3 rel = aim.sub(pivot);
            double d = rel.horizontalLength();
            az = Math.atan2(rel.z(), rel.x());
            // Directly above or below the pivot the azimuth is undefined and the planar range is
            // zero, so it aims straight at the limit elevation.
            if (d < 0.5) { // target on the pivot
                el = rel.y() >= 0 ? MAX_ELEVATION : -MAX_ELEVATION;
                break;
            }
            List<Double> roots;
            if (i == 0 || Double.isNaN(el)) {
                roots = planarRoots(d, rel.y(), -MAX_ELEVATION, MAX_ELEVATION, SCAN_STEP);
            } else {
                // later rounds only search near the previous crossing
                roots = planarRoots(d, rel.y(), Math.max(-MAX_ELEVATION, el - Math.toRadians(6)),
                        Math.min(MAX_ELEVATION, el + Math.toRadians(6)), Math.toRadians(0.5));
            }
            if (roots.isEmpty()) {
                // Only the first, full scan decides reachability; later narrow scans that miss
                // keep the previous elevation.
                if (i == 0) return null;
                break;
            }
            // lowest crossing is the low arc, highest the high arc
            double pick;
            if (arc == Arc.LOW) {
                pick = roots.get(0);
            } else {
                // the high arc needs a pair of crossings with real separation; a lone or
                // near-tangent crossing is really the low arc
                if (i == 0 && (roots.size() < 2
                        || roots.get(roots.size() - 1) - roots.get(0) < Math.toRadians(1))) {
                    return null;
                }
                pick = roots.get(roots.size() - 1);
            }
            el = pick;
            double t = planar(el, d, rel.y())[1];
            // A fixed target needs no arrival-time iteration; with NaN flight time there is no
            // better aim point.
            if (Double.isNaN(t) || !target.isMoving()) break;
            aim = target.at(latency + t);
        }
        if (Double.isNaN(el)) return null;

        double[] r = refine(az, el, tolerance);
        if (Math.abs(r[1] - el) > Math.toRadians(20)) return null; // hunting across branches
        return finish(arc, r);
    }

    private Solution finish(Arc arc, double[] r) {
        V3 dir = V3.fromAngles(r[0], r[1]);
        Approach a = approach(dir);
        // The intercept is the target position at the closest-approach time plus latency, so it
        // matches the reported flightTicks.
        return new Solution(arc, r[0], r[1], dir, a.time(), target.at(latency + a.time()), a.miss());
    }

    private static double clampEl(double el) {
        return clamp(el, -MAX_ELEVATION, MAX_ELEVATION);
    }

    private static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : Math.min(hi, v);
    }

    public record Solution(Arc arc, double azimuth, double elevation, V3 direction,
                           double flightTicks, V3 intercept, double miss) {
    }

    /** Closest-approach geometry: miss distance, shell - target offset, time, shell velocity & point. */
    public record Approach(double miss, V3 offset, double time, V3 shellVelocity, V3 point) {
    }
}
