package com.lanvizo.firecontrol.target;

import com.lanvizo.firecontrol.iff.Iff;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Target selection rules for automatic turrets.
 */
public final class AutoTargeting {
    /**
     * Flag word bits. Kinds take the low bits (see {@link Contact.Kind#bit});
     * these are extra switches above them.
     */
    public static final int UNKNOWN_HOSTILE = 1 << 5;
    /**
     * Low nine bits: the seven kind bits plus MISSILES and UNKNOWN_HOSTILE.
     */
    public static final int ALL_FLAGS = (1 << 9) - 1;
    public static final int MISSILES = 1 << 6;

    /** Which kinds a turret engages by default. */
    public static final int DEFAULT_FLAGS = Contact.Kind.SHIP.bit | Contact.Kind.PLAYER.bit
            | Contact.Kind.FLYER.bit | Contact.Kind.BASE.bit | Contact.Kind.MISSILE.bit
            | Contact.Kind.GUN.bit | MISSILES;

    /** Score weight of targets already engaged by other turrets. */
    private static final double SHARE_WEIGHT = 40_000;

    /** The target a turret is currently holding, kept between picks. */
    public static final class Memory {
        /**
         * Stable contact key of the held target; null when nothing is held.
         */
        @Nullable String key;
        /**
         * Tick the held key was taken; set only when the key changes.
         */
        long since;

        @Nullable
        public String key() {
            return key;
        }
    }

    /** How many shooters are enough for one target of this kind under SPLIT. */
    static int enough(Contact.Kind kind) {
        // SPLIT threshold: once a target has this many shooters it is scored out of reach.
        return switch (kind) {
            case SHIP -> 4;
            case MISSILE, GUN -> 3;
            default -> 2;
        };
    }

    /** A contact this turret engages under its flag word: enemies always,
     *  unknowns only when UNKNOWN_HOSTILE is set - and never missiles as
     *  unknown. */
    public static boolean engageable(Contact c, int flags) {
        // A kind bit that is clear blocks the contact whatever its side.
        if ((flags & c.kind().bit) == 0) return false;
        if (c.side() == Iff.Side.ENEMY) return true;
        // Unknown missiles are never engaged, even with UNKNOWN_HOSTILE set.
        return c.kind() != Contact.Kind.MISSILE && c.side() == Iff.Side.UNKNOWN
                && (flags & UNKNOWN_HOSTILE) != 0;
    }

    private AutoTargeting() {
    }

    /**
     * Which target classes a turret acquires under each mode.
     */
    public enum Role {
        /** Acquires everything its flag word allows. */
        ALL,
        /**
         * Only contacts flagged airborne.
         */
        ANTI_AIR,
        /**
         * Only contacts not flagged airborne.
         */
        ANTI_SURFACE,
        /**
         * Only fixed ground targets: bases and gun positions.
         */
        ARTILLERY;

        /** Whether this role acquires a contact at all. */
        public boolean allows(Contact c) {
            return switch (this) {
                case ALL -> true;
                case ANTI_AIR -> c.airborne();
                case ANTI_SURFACE -> !c.airborne();
                case ARTILLERY -> c.kind() == Contact.Kind.BASE || c.kind() == Contact.Kind.GUN;
            };
        }
    }

    /** How turrets spread their fire over targets others already engage. */
    public enum Distribution {
        NEAREST,
        SPLIT,
        FOCUS
    }

    @Nullable
    public static Contact pick(List<Contact> contacts, int flags, Role role, Vec3 eye,
            double min, double max, Memory memory, Map<String, Long> unreachable, long now) {
        // Nearest-first pick with no engagement counts and no extra filter.
        return pick(contacts, flags, role, eye, min, max, memory, unreachable, now,
                Distribution.NEAREST, Map.of(), c -> true);
    }

    /** Closest valid contact by priority-then-distance within [min,max] of the
     *  reference point. Unreachable targets are skipped. The remembered target
     *  is kept unless a strictly higher-priority class appears or, when fire is
     *  distributed, the engagement counts differ. */
    @Nullable
    public static Contact pick(List<Contact> contacts, int flags, Role role, Vec3 eye,
            double min, double max, Memory memory, Map<String, Long> unreachable, long now,
            Distribution distribution, Map<String, Integer> engaged, Predicate<Contact> expected) {
        Contact best = null;
        double bestScore = Double.MAX_VALUE;
        Contact current = null;
        for (Contact c : contacts) {
            if (!engageable(c, flags) || !role.allows(c)
                    || unreachable.getOrDefault(c.key(), Long.MIN_VALUE) > now) continue;
            if (!expected.test(c)) continue;
            double d = c.pos().distanceTo(eye);
            if (d < min || d > max) continue;
            // Priority grades are 100000 apart so any grade beats any distance below that, e.g. a
            // ship at 300 scores 100300, a player at 50 scores 200050.
            double score = c.kind().priority * 100_000 + d;
            int shooters = engaged.getOrDefault(c.key(), 0);
            // SPLIT adds 20000 for one shooter and 40000 for two or more, and 1000000 once
            // enough(kind) is reached.
            if (distribution == Distribution.SPLIT) {
                // targets with enough shooters are pushed out of reach of the best score
                score += shooters >= enough(c.kind()) ? 1_000_000
                        : SHARE_WEIGHT * Math.min(shooters, 2) / 2.0;
            } else if (distribution == Distribution.FOCUS && shooters > 0) {
                // FOCUS favours targets others already engage, by less than one priority grade.
                score -= SHARE_WEIGHT;
            }
            // Found even when another contact scores better, so the held target can be kept.
            if (c.key().equals(memory.key)) current = c;
            if (score < bestScore) {
                bestScore = score;
                best = c;
            }
        }
        // Under SPLIT or FOCUS a change in shooter counts lets the pick move off the held target.
        boolean shareMoved = best != null && current != null && distribution != Distribution.NEAREST
                && engaged.getOrDefault(best.key(), 0) != engaged.getOrDefault(current.key(), 0);
        // Stay on the held target unless the best is of a strictly lower priority value; distance
        // alone never switches.
        if (current != null && best != null && best.kind().priority >= current.kind().priority
                && !shareMoved) {
            return current;
        }
        if (best != null && !best.key().equals(memory.key)) {
            memory.key = best.key();
            // since restarts only on a real change of target.
            memory.since = now;
        }
        // Nothing valid in range clears the memory so a later pick starts fresh.
        if (best == null) memory.key = null;
        return best;
    }
}
