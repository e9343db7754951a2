/*
 * Defines the mod's server-side settings as one NeoForge ModConfigSpec. The spec is built once in
 * the static initializer and split into three sections: cannons, autoTargeting and missiles. Each
 * public field is a typed handle that other code reads at runtime. The spec is registered by the
 * mod entry point as a SERVER config, so the values come from each world's server config once it
 * has loaded.
 */
package com.lanvizo.firecontrol;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class FcConfig {
    /**
     * Assigned only after every value below has been defined, so the built spec covers all of
     * them. A value defined after build() would not be part of this spec.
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
        // Each push/pop pair names a TOML table for the defines between them. A missing pop would
        // nest every later section inside the previous one and change their config paths.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("cannons");
        // The allowed range is 0 to 20 ticks and the default is 0, so by default no extra delay is
        // added.
        FIRE_LATENCY_TICKS = b.comment("Ticks between a firing solution and the shell's first move. 0 matches Create Radars' Fire Controller.")
                .defineInRange("fireLatencyTicks", 0, 0, 20);
        MAX_FLIGHT_SECONDS = b.comment("Longest shell flight the computer will plan for, in seconds.")
                .defineInRange("maxFlightSeconds", 60, 5, 300);
        REQUIRE_CLEAR_PATH = b
                .comment("Only fire when the planned shell path is not blocked by terrain or buildings.",
                        "In AUTO arc mode the computer switches to a high lob when the direct path is blocked.")
                .define("requireClearPath", true);
        AIM_TOLERANCE = b.comment("Extra blocks of predicted miss allowed before firing, on top of the target's own size.")
                .defineInRange("aimTolerance", 0.5, 0.0, 16.0);
        // The comment strings passed here are written into the generated config file above the
        // key, so players see them when editing it.
        ASYNC_SOLVER = b
                .comment("Run the full firing-solution search on worker threads (other CPU cores) instead of the server thread.",
                        "The server thread only refines last tick's answer and does the world checks. A new target then takes a tick or two longer to solve.")
                .define("asyncSolver", true);
        // The spec accepts 0 to 16. The value 0 is a separate case from any explicit thread count,
        // so code reading this handle has to treat it apart.
        SOLVER_THREADS = b.comment("Worker threads for the solver. 0 = half the CPU cores, 1 to 4.")
                .defineInRange("solverThreads", 0, 0, 16);
        b.pop();

        b.push("autoTargeting");
        SENSOR_RANGE = b
                .comment("How far a Ballistic Computer's own sensors see players, mobs, ships and planes (blocks).")
                .defineInRange("sensorRange", 256, 16, 1024);
        MIN_ENGAGE_RANGE = b.comment("Never auto-engage anything closer than this to the gun (blocks).")
                .defineInRange("minEngageRange", 12, 0, 128);
        // A lower bound of 0 is accepted, so a range of zero is a valid setting.
        BASE_RANGE = b.comment("How far a computer looks for enemy bases (blocks). Only loaded chunks are checked.")
                .defineInRange("baseRange", 160, 0, 512);
        // The default of 12 is counted in the same units as the comment, where storage or a
        // furnace adds 1 and a modded machine adds 2.
        BASE_SCORE = b
                .comment("How much player-built stuff a chunk needs to count as a base (storage/furnaces 1, modded machines 2).")
                .defineInRange("baseScore", 12, 1, 1000);
        // Declared before counterBatteryRange but checked on its own, so a value of 0 leaves no
        // protected area around the computer.
        HOME_RADIUS = b
                .comment("Nothing within this distance of the computer is ever treated as an enemy base (its own base).")
                .defineInRange("homeRadius", 48, 0, 512);
        COUNTER_BATTERY_RANGE = b.comment("Furthest an enemy gun is traced back from its shells for counter-battery fire (blocks).")
                .defineInRange("counterBatteryRange", 512, 0, 2048);
        RADAR_STEALTH = b.comment("Small and low-flying vehicles, sneaking and invisible players are seen from closer.")
                .define("radarStealth", true);
        b.pop();

        b.push("missiles");
        MISSILE_RANGE = b
                .comment("Furthest target a computer next to an armed Missile Mount launches at (blocks).")
                .defineInRange("autoLaunchRange", 400, 16, 2048);
        MISSILE_COOLDOWN_SECONDS = b
                .comment("Seconds between automatic launches from one mount, and before a second missile goes at the same target.")
                .defineInRange("autoLaunchCooldownSeconds", 6, 1, 600);
        MISSILE_GUIDANCE = b
                .comment("A Ballistic Computer next to a CBC Aeronautics Missiles Guidance Computer gives the missile intercept guidance.")
                .define("interceptGuidance", true);
        // A value of 0.0 is inside the allowed range and turns the correction off. The upper limit
        // is 3.0.
        MISSILE_STEER_GAIN = b
                .comment("How hard the missile corrects the gap between where it points and where it flies (0 = off).")
                .defineInRange("steerGain", 0.8, 0.0, 3.0);
        b.pop();

        // Called after the last pop, so the builder is back at the root level when the spec is
        // frozen.
        SPEC = b.build();
    }

    /**
     * The private constructor keeps this holder of static handles from being instantiated.
     */
    private FcConfig() {
    }
}
