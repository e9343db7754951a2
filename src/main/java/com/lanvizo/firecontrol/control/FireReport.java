package com.lanvizo.firecontrol.control;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;

/**
 * Everything the operator needs to know about the current engagement.
 *
 * @param target      the target's label, possibly empty
 * @param range       distance to the aim point
 * @param flightTicks projected time of flight, ticks
 * @param lead        lead applied to the aim
 * @param pitch       solution elevation
 * @param bearing     solution bearing
 * @param miss        predicted miss distance (negative when no solution exists)
 * @param arc         arc label, possibly empty
 * @param ammo        ammunition label, possibly empty
 * @param rounds      counted rounds, or one of {@link #UNKNOWN_ROUNDS},
 *                    {@link #LOADED}, {@link #EMPTY}
 */
public record FireReport(Status status, String target, double range, double flightTicks,
                         double lead, double pitch, double bearing, double miss,
                         String arc, String ammo, long tick, int rounds) {
    /** {@link #rounds} values for when no count is available: unknown, loaded, empty. */
    public static final int UNKNOWN_ROUNDS = -1;
    public static final int LOADED = -2;
    public static final int EMPTY = -3;

    /** A report with an unknown round count. */
    public FireReport(Status status, String target, double range, double flightTicks,
                      double lead, double pitch, double bearing, double miss,
                      String arc, String ammo, long tick) {
        this(status, target, range, flightTicks, lead, pitch, bearing, miss,
                arc, ammo, tick, UNKNOWN_ROUNDS);
    }

    public FireReport withRounds(int r) {
        return new FireReport(status, target, range, flightTicks, lead, pitch, bearing, miss,
                arc, ammo, tick, r);
    }

    /** Empty, fewer than 16 counted rounds, or a no-ammo status. */
    public boolean lowAmmo() {
        // 15 counted rounds is low and 16 is not; unknown or LOADED counts are low only with a
        // NO_AMMO status.
        return rounds == EMPTY || rounds >= 0 && rounds < 16 || status == Status.NO_AMMO;
    }

    public enum Status {
        IDLE(ChatFormatting.GRAY),
        NO_CANNON(ChatFormatting.GRAY),
        NO_TARGET(ChatFormatting.GRAY),
        NO_AMMO(ChatFormatting.GOLD),
        OUT_OF_RANGE(ChatFormatting.RED),
        OUT_OF_ARC(ChatFormatting.RED),
        PATH_BLOCKED(ChatFormatting.GOLD),
        SAFE_ZONE(ChatFormatting.GOLD),
        NO_FIRE_ZONE(ChatFormatting.GOLD),
        SALVO_WAIT(ChatFormatting.AQUA),
        HOLDING(ChatFormatting.AQUA),
        SOLVING(ChatFormatting.YELLOW),
        AIMING(ChatFormatting.YELLOW),
        ON_TARGET(ChatFormatting.GREEN),
        FIRING(ChatFormatting.GREEN);

        public final ChatFormatting color;

        Status(ChatFormatting color) {
            this.color = color;
        }

        /** Translation key for this status. */
        public String key() {
            return "status.firecontrol." + name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Miss -1 marks there is no solution.
     */
    public static final FireReport IDLE = new FireReport(Status.IDLE, "", 0, 0, 0, 0, 0, -1, "", "", 0);

    public static FireReport simple(Status status, long tick) {
        return new FireReport(status, "", 0, 0, 0, 0, 0, -1, "", "", tick);
    }

    /** Whether a valid solution exists (miss distance only means something then). */
    public boolean hasSolution() {
        return miss >= 0;
    }

    public CompoundTag save() {
        var t = new CompoundTag();
        t.putString("Status", status.name());
        t.putString("Target", target);
        t.putDouble("Range", range);
        t.putDouble("Tof", flightTicks);
        t.putDouble("Lead", lead);
        t.putDouble("Pitch", pitch);
        t.putDouble("Bearing", bearing);
        t.putDouble("Miss", miss);
        t.putString("Arc", arc);
        t.putString("Ammo", ammo);
        t.putLong("Tick", tick);
        t.putInt("Rounds", rounds);
        return t;
    }

    public static FireReport load(CompoundTag t) {
        Status s;
        try {
            // An unknown or missing status name loads as IDLE rather than failing.
            s = Status.valueOf(t.getString("Status"));
        } catch (IllegalArgumentException e) {
            s = Status.IDLE;
        }
        // Reports saved without a round count load as UNKNOWN_ROUNDS.
        return new FireReport(s, t.getString("Target"), t.getDouble("Range"),
                t.getDouble("Tof"), t.getDouble("Lead"), t.getDouble("Pitch"),
                t.getDouble("Bearing"), t.getDouble("Miss"), t.getString("Arc"),
                t.getString("Ammo"), t.getLong("Tick"),
                t.contains("Rounds") ? t.getInt("Rounds") : UNKNOWN_ROUNDS);
    }

    /** Whether two reports are "the same solution" within small tolerances; the tick is ignored. */
    public boolean looksLike(FireReport o) {
        // Labels and round count must match exactly; numbers only within tolerance, so a range of
        // 100.0 against 100.9 still counts as the same.
        return o != null && status == o.status && target.equals(o.target) && rounds == o.rounds
                && arc.equals(o.arc) && ammo.equals(o.ammo)
                && Math.abs(range - o.range) < 1
                && Math.abs(flightTicks - o.flightTicks) < 2
                && Math.abs(lead - o.lead) < 0.5
                && Math.abs(pitch - o.pitch) < 0.2
                && Math.abs(bearing - o.bearing) < 0.2
                && Math.abs(miss - o.miss) < 0.2;
    }
}
