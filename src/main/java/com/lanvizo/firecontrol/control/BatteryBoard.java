package com.lanvizo.firecontrol.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * The shared, in-memory board that the guns of a battery coordinate through.
 *
 * <p>For every battery it records which target each gun claims and since
 * when. That age gives a stable order every gun on the battery can compute
 * independently. For salvo scheduling it also carries each gun's posted
 * impact tick, plus latched impact ticks.
 */
public final class BatteryBoard {
    /** Claims not refreshed within this many ticks are treated as stale. */
    private static final long FRESH = 2 * 20L;

    /**
     * @param target what the gun is shooting
     * @param since  when the gun started claiming that target
     * @param seen   last refresh
     */
    private record Claim(String target, long since, long seen) {
    }

    /** One gun's posted impact tick for its current salvo. */
    private record Post(long impact, long seen) {
    }

    /**
     * Keyed by battery, then by gun. All three maps are static and in memory only, so they are
     * shared across the server and empty after a restart.
     */
    private static final Map<String, Map<String, Claim>> CLAIMS = new ConcurrentHashMap<>();
    /**
     * Salvo posts and latches are keyed by battery and target joined with '|'.
     */
    private static final Map<String, Map<String, Post>> SALVO = new ConcurrentHashMap<>();
    private static final Map<String, Long> LATCHED = new ConcurrentHashMap<>();

    private BatteryBoard() {
    }

    /** Battery key: the owner (or the gun itself when unowned) in this dimension. */
    public static String battery(@Nullable UUID owner, String dimension, String gun) {
        // An unowned gun forms a battery of its own; the dimension suffix keeps same-owner guns in
        // different dimensions apart.
        return (owner == null ? "gun:" + gun : owner.toString()) + "@" + dimension;
    }

    public static void claim(String battery, String gun, String target, long now) {
        Map<String, Claim> guns = CLAIMS.computeIfAbsent(battery, k -> new ConcurrentHashMap<>());
        Claim old = guns.get(gun);
        // The age survives while the gun keeps claiming the same target without going stale.
        long since = old != null && old.target.equals(target) && now - old.seen <= FRESH ? old.since : now;
        guns.put(gun, new Claim(target, since, now));
    }

    public static void release(String battery, String gun) {
        Map<String, Claim> guns = CLAIMS.get(battery);
        if (guns != null) {
            guns.remove(gun);
        }
    }

    /**
     * The battery's claims as one gun sees them.
     *
     * @param earlier per target, how many batterymates claimed it before this gun
     * @param focusKey the target of the oldest claim — the focus-fire order
     *                 every gun on the battery independently agrees on
     */
    public record Shares(Map<String, Integer> earlier, @Nullable String focusKey) {
        @Nullable
        public String focusKey() {
            return focusKey;
        }
    }

    public static Shares shares(String battery, String gun, long now) {
        Map<String, Claim> guns = CLAIMS.getOrDefault(battery, Map.of());
        Claim own = guns.get(gun);
        // A stale own claim is treated as none, so every fresh batterymate counts as earlier.
        if (own != null && now - own.seen > FRESH) {
            own = null;
        }
        Map<String, Integer> earlier = new HashMap<>();
        String focus = null;
        long focusSince = Long.MAX_VALUE;
        String focusGun = null;
        for (Map.Entry<String, Claim> e : guns.entrySet()) {
            Claim c = e.getValue();
            if (now - c.seen > FRESH) {
                continue;
            }
            // Oldest claim first; ties broken by gun name, so every gun elects the same.
            if (c.since < focusSince || c.since == focusSince
                    && (focusGun == null || e.getKey().compareTo(focusGun) < 0)) {
                focusSince = c.since;
                focus = c.target;
                focusGun = e.getKey();
            }
            if (e.getKey().equals(gun)) {
                continue;
            }
            // A batterymate is earlier on a target this gun does not hold, or on the same target
            // with an older claim or, on equal age, a smaller gun name.
            boolean before = own == null || !own.target.equals(c.target)
                    || c.since < own.since
                    || c.since == own.since && e.getKey().compareTo(gun) < 0;
            if (before) {
                earlier.merge(c.target, 1, Integer::sum);
            }
        }
        return new Shares(earlier, focus);
    }

    /** Batteries with a fresh claim on the target, identified by the part of the key before '@'. */
    public static List<String> engagers(String target, long now) {
        List<String> out = new ArrayList<>();
        CLAIMS.forEach((battery, guns) -> {
            for (Claim c : guns.values()) {
                if (c.target.equals(target) && now - c.seen <= FRESH) {
                    // Only the part before the first '@' is kept, so one owner's batteries in two
                    // dimensions both appear in the list.
                    out.add(battery.substring(0, battery.indexOf('@')));
                    // Leaves this battery after its first matching claim, so each battery is
                    // listed at most once.
                    return;
                }
            }
        });
        return out;
    }

    public static void postSalvo(String battery, String target, String gun, long impactTick, long now) {
        SALVO.computeIfAbsent(battery + "|" + target, k -> new ConcurrentHashMap<>())
                .put(gun, new Post(impactTick, now));
    }

    public static void withdrawSalvo(String battery, String target, String gun) {
        Map<String, Post> posts = SALVO.get(battery + "|" + target);
        if (posts != null) {
            posts.remove(gun);
        }
    }

    /**
     * When the battery's salvo will land: the latest impact tick among the
     * fresh posts and a still-pending latch, or {@link Long#MIN_VALUE} if none.
     */
    public static long salvoImpact(String battery, String target, long now) {
        String k = battery + "|" + target;
        long impact = Long.MIN_VALUE;
        Long latched = LATCHED.get(k);
        // A latch counts only until its tick passes.
        if (latched != null && latched >= now) {
            impact = latched;
        }
        Map<String, Post> posts = SALVO.get(k);
        if (posts != null) {
            for (Post p : posts.values()) {
                // Salvo posts stay fresh for just 2 ticks, far shorter than the 40-tick claim
                // window, so guns must repost every tick or two.
                if (now - p.seen <= 2) {
                    impact = Math.max(impact, p.impact);
                }
            }
        }
        return impact;
    }

    public static boolean latched(String battery, String target, long now) {
        Long t = LATCHED.get(battery + "|" + target);
        return t != null && t >= now;
    }

    /**
     * Whether every gun freshly claiming this target also has a fresh salvo
     * post on it.
     */
    public static boolean allReady(String battery, String target, long now) {
        Map<String, Post> posts = SALVO.getOrDefault(battery + "|" + target, Map.of());
        for (Map.Entry<String, Claim> e : CLAIMS.getOrDefault(battery, Map.of()).entrySet()) {
            Claim c = e.getValue();
            // With no fresh claim on the target this returns true.
            if (c.target.equals(target) && now - c.seen <= 2) {
                Post p = posts.get(e.getKey());
                if (p == null || now - p.seen > 2) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void latch(String battery, String target, long impactTick) {
        // A later latch never moves the impact tick earlier.
        LATCHED.merge(battery + "|" + target, impactTick, Math::max);
    }

    /** Drops claims, posts and latches older than 200 ticks. */
    public static void prune(long now) {
        // Empty inner maps are dropped only after their entries are removed.
        CLAIMS.values().forEach(m -> m.values().removeIf(c -> now - c.seen > 200));
        CLAIMS.values().removeIf(Map::isEmpty);
        SALVO.values().forEach(m -> m.values().removeIf(p -> now - p.seen > 200));
        SALVO.values().removeIf(Map::isEmpty);
        LATCHED.values().removeIf(t -> t < now - 200);
    }
}
