/*
 * Builds the mod's server config once in a static initializer, with three sections: cannons,
 * auto-targeting and missiles. Each public field is a handle that returns the current file value
 * when read, so callers should read it at use time rather than cache it. Ranged entries keep
 * values within their bounds, and a value outside them in the file is corrected when the config
 * loads. SPEC is registered as a SERVER config by the main mod class.
 */
package com.lanvizo.bettertargeting;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class FcConfig {

    /**
     * Assigned only after every define call, because build() fixes the set of entries.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.IntValue FIRE_LATENCY_TICKS;
    public static final ModConfigSpec.IntValue MAX_FLIGHT_SECONDS;
    public static final ModConfigSpec.BooleanValue REQUIRE_CLEAR_PATH;
    public static final ModConfigSpec.DoubleValue AIM_TOLERANCE;
    public static final ModConfigSpec.IntValue SENSOR_RANGE;
    public static final ModConfigSpec.IntValue MIN_ENGAGE_RANGE;
    public static final ModConfigSpec.IntValue BASE_RANGE;
    public static final ModConfigSpec.IntValue BASE_SCORE;
    public static final ModConfigSpec.IntValue HOME_RADIUS;
    public static final ModConfigSpec.IntValue MISSILE_RANGE;
    public static final ModConfigSpec.IntValue MISSILE_COOLDOWN_SECONDS;
    public static final ModConfigSpec.BooleanValue MISSILE_GUIDANCE;
    public static final ModConfigSpec.DoubleValue MISSILE_STEER_GAIN;
    public static final ModConfigSpec.IntValue COUNTER_BATTERY_RANGE;
    public static final ModConfigSpec.BooleanValue RADAR_STEALTH;
    public static final ModConfigSpec.BooleanValue ASYNC_SOLVER;
    public static final ModConfigSpec.IntValue SOLVER_THREADS;

    static {
        // push and pop must balance; each key is stored under its section, for example
        // cannons.fireLatencyTicks.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("cannons");
        // Range 0 to 20 ticks, default 0.
        FIRE_LATENCY_TICKS = b.comment("Ticks between a firing solution and the shell's first move. 0 matches Create Radars' Fire Controller.")
            .defineInRange("fireLatencyTicks", 0, 0, 20);
        // Range 5 to 300 seconds, default 60.
        MAX_FLIGHT_SECONDS = b.comment("Longest shell flight the computer will plan for, in seconds.")
            .defineInRange("maxFlightSeconds", 60, 5, 300);
        REQUIRE_CLEAR_PATH = b.comment("Only fire when the planned shell path is not blocked by terrain or buildings.",
                "In AUTO arc mode the computer switches to a high lob when the direct path is blocked.")
            .define("requireClearPath", true);
        // Range 0 to 16 blocks, default 0.5.
        AIM_TOLERANCE = b.comment("Extra blocks of predicted miss allowed before firing, on top of the target's own size.")
            .defineInRange("aimTolerance", 0.5, 0.0, 16.0);
        ASYNC_SOLVER = b.comment("Run the full firing-solution search on worker threads (other CPU cores) instead of the server thread.",
                "The server thread only refines last tick's answer and does the world checks. A new target then takes a tick or two longer to solve.")
            .define("asyncSolver", true);
        // Range 0 to 16, default 0.
        SOLVER_THREADS = b.comment("Worker threads for the solver. 0 = half the CPU cores, 1 to 4.")
            .defineInRange("solverThreads", 0, 0, 16);
        b.pop();

        // Ranges and defaults are in blocks, apart from baseScore, which is a count of
        // player-built features per chunk.
        b.push("autoTargeting");
        SENSOR_RANGE = b.comment("How far a Ballistic Computer's own sensors see players, mobs, ships and planes (blocks).")
            .defineInRange("sensorRange", 256, 16, 1024);
        // Range 0 to 128, default 12.
        MIN_ENGAGE_RANGE = b.comment("Never auto-engage anything closer than this to the gun (blocks).")
            .defineInRange("minEngageRange", 12, 0, 128);
        BASE_RANGE = b.comment("How far a computer looks for enemy bases (blocks). Only loaded chunks are checked.")
            .defineInRange("baseRange", 160, 0, 512);
        BASE_SCORE = b.comment("How much player-built stuff a chunk needs to count as a base (storage/furnaces 1, modded machines 2).")
            .defineInRange("baseScore", 12, 1, 1000);
        // Range 0 to 512, default 48.
        HOME_RADIUS = b.comment("Nothing within this distance of the computer is ever treated as an enemy base (its own base).")
            .defineInRange("homeRadius", 48, 0, 512);
        // Range 0 to 2048, default 512.
        COUNTER_BATTERY_RANGE = b.comment("Furthest an enemy gun is traced back from its shells for counter-battery fire (blocks).")
            .defineInRange("counterBatteryRange", 512, 0, 2048);
        RADAR_STEALTH = b.comment("Small and low-flying vehicles, sneaking and invisible players are seen from closer.")
            .define("radarStealth", true);
        b.pop();

        // The key names here, autoLaunchRange and autoLaunchCooldownSeconds, differ from the field
        // names MISSILE_RANGE and MISSILE_COOLDOWN_SECONDS.
        b.push("missiles");
        MISSILE_RANGE = b.comment("Furthest target a computer next to an armed Missile Mount launches at (blocks).")
            .defineInRange("autoLaunchRange", 400, 16, 2048);
        // Range 1 to 600 seconds, default 6.
        MISSILE_COOLDOWN_SECONDS = b.comment("Seconds between automatic launches from one mount, and before a second missile goes at the same target.")
            .defineInRange("autoLaunchCooldownSeconds", 6, 1, 600);
        MISSILE_GUIDANCE = b.comment("A Ballistic Computer next to a CBC Aeronautics Missiles Guidance Computer gives the missile intercept guidance.")
            .define("interceptGuidance", true);
        // Range 0 to 3, default 0.8.
        MISSILE_STEER_GAIN = b.comment("How hard the missile corrects the gap between where it points and where it flies (0 = off).")
            .defineInRange("steerGain", 0.8, 0.0, 3.0);
        b.pop();

        // Runs after the last pop, so every section is closed.
        SPEC = b.build();
    }

    /**
     * Holds only static handles and is never instantiated.
     */
    private FcConfig() {}
}
