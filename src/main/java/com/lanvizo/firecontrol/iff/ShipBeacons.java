package com.lanvizo.firecontrol.iff;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Short-lived IFF markers per ship: owner UUIDs and IFF codes reported onto a
 * ship, each valid for {@link #TTL_MS} after its last report.
 */
public final class ShipBeacons {
    /**
     * Markers need reporting at least once every 10 seconds to stay fresh.
     */
    private static final long TTL_MS = 10_000L;
    public static final int MAX_CODE_LENGTH = 16;

    /**
     * Both levels are concurrent maps, so marking, reading and pruning can happen from different
     * threads.
     */
    private static final Map<UUID, Map<UUID, Long>> BEACONS = new ConcurrentHashMap<>();
    private static final Map<UUID, Map<String, Long>> CODES = new ConcurrentHashMap<>();

    private ShipBeacons() {
    }

    /** Reports {@code owner} as present on {@code ship}. */
    public static void mark(UUID ship, UUID owner) {
        BEACONS.compute(ship, (k, m) -> stamp(m, owner));
    }

    /** Reports {@code code} on {@code ship}; blank codes are ignored. */
    public static void markCode(UUID ship, String code) {
        String c = normalize(code);
        if (c.isEmpty()) return;
        CODES.compute(ship, (k, m) -> stamp(m, c));
    }

    /**
     * Stamps {@code key} into a ship's map, creating the map if needed. It runs inside compute, so
     * prune cannot drop the map between the lookup and the put.
     */
    private static <K> Map<K, Long> stamp(Map<K, Long> m, K key) {
        Map<K, Long> out = m == null ? new ConcurrentHashMap<>() : m;
        out.put(key, System.currentTimeMillis());
        return out;
    }

    public static String normalize(String code) {
        String c = code == null ? "" : code.trim().toUpperCase(Locale.ROOT);
        // Longer codes are cut down to 16 characters, so two codes sharing their first 16
        // characters count as equal.
        return c.length() > MAX_CODE_LENGTH ? c.substring(0, MAX_CODE_LENGTH) : c;
    }

    /** Owners with a fresh beacon on {@code ship}. */
    public static Set<UUID> owners(UUID ship) {
        return fresh(BEACONS.get(ship));
    }

    /** IFF codes freshly reported on {@code ship}. */
    public static Set<String> codes(UUID ship) {
        return fresh(CODES.get(ship));
    }

    /**
     * Returns a fresh copy; stale entries are skipped but left in place until prune() runs.
     */
    private static <K> Set<K> fresh(Map<K, Long> m) {
        Set<K> out = new HashSet<>();
        if (m != null) {
            long cutoff = System.currentTimeMillis() - TTL_MS;
            m.forEach((k, seen) -> {
                // An entry is still fresh at exactly TTL_MS old, e.g. now 20 000 and seen 10 000
                // gives cutoff 10 000, which is kept.
                if (seen >= cutoff) out.add(k);
            });
        }
        return out;
    }

    /** Drop stale entries; keeps the maps bounded. */
    public static void prune() {
        long cutoff = System.currentTimeMillis() - TTL_MS;
        BEACONS.values().forEach(m -> m.values().removeIf(t -> t < cutoff));
        // Emptied per-ship maps are removed after their entries, so ships with nothing fresh drop
        // out entirely. The emptiness check runs inside computeIfPresent, so a concurrent mark
        // either lands first and keeps the map, or finds it gone and makes a new one.
        BEACONS.keySet().forEach(k -> BEACONS.computeIfPresent(k, (s, m) -> m.isEmpty() ? null : m));
        CODES.values().forEach(m -> m.values().removeIf(t -> t < cutoff));
        CODES.keySet().forEach(k -> CODES.computeIfPresent(k, (s, m) -> m.isEmpty() ? null : m));
    }
}
