// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.config.CBCConfigs, the server config values the cannons read.
package rbasamoyai.createbigcannons.config;

public final class CBCConfigs {
    public static final class ConfigBool {
        private boolean value;
        ConfigBool(boolean value) { this.value = value; }
        public boolean get() { return value; }
        public void set(boolean value) { this.value = value; }
    }

    public static final class ConfigFloat {
        private float value;
        ConfigFloat(float value) { this.value = value; }
        public float getF() { return value; }
    }

    public static final class Failure {
        public final ConfigBool disableAllFailure = new ConfigBool(false);
        /** Powder charges a cast-iron bore takes before it bursts. */
        public final ConfigFloat maxSafeCharges = new ConfigFloat(4);
    }

    public static final class Munitions {
        public final ConfigFloat powderChargeStrength = new ConfigFloat(2);
    }

    public static final class Compat {
        public final ConfigBool sableProjectilesInheritPhysicsObjectVelocity = new ConfigBool(true);
    }

    public static final class Server {
        public final Failure failure = new Failure();
        public final Munitions munitions = new Munitions();
        public final Compat compat = new Compat();
    }

    /**
     * These values are fixed defaults held in memory, whereas Create Big Cannons loads its server
     * values from a config file.
     */
    private static final Server SERVER = new Server();

    public static Server server() {
        return SERVER;
    }
}
