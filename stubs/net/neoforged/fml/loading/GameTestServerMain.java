// Stand-in for NeoForge's runGameTestServer launch target: boots the host on the server side, then runs the game tests.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class GameTestServerMain {
    private GameTestServerMain() {
    }

    /** Arguments (or -Dgametest.filter=a,b): batch or test names to run; none runs all. */
    public static void main(String[] args) throws Throwable {
        Launcher.launch(Dist.DEDICATED_SERVER, "net.minecraft.gametest.framework.GameTestServer", args);
    }
}
