/*
 * Launches the client with the visual self-test switched on, capped at 1000 ticks, while stderr
 * goes into a buffer, then checks the run afterwards: the script must have stopped the client
 * itself, logged its computer report line, logged no FAIL line and named the final screenshot. The
 * system properties are set before the launch so they are in place while the client starts.
 */
package com.lanvizo.firecontrol.client;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

/** The visual self-test client runs its script to mc.stop() and logs its lines. */
class VisualSelfTestRunTest {
    @Test
    void runsToItsEnd() throws Throwable {
        System.setProperty("firecontrol.visualtest", "true");
        System.setProperty("client.fast", "true");
        System.setProperty("client.maxTicks", "1000");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // The replacement stream autoflushes into the buffer; the finally restores the real stderr
        // and echoes what was captured, so the run's output still shows when the launch throws.
        System.setErr(new PrintStream(log, true));
        try {
            Launcher.launch(Dist.CLIENT, Main.class.getName(), new String[0]);
        } finally {
            System.setErr(err);
            err.print(log);
        }
        assertFalse(Minecraft.getInstance().isRunning(), "the script must stop the client by itself");
        String out = log.toString();
        assertTrue(out.contains("[FireControl/visual] computer: designated ent:"), "the script must reach its report");
        assertFalse(out.contains("[FireControl/visual] FAIL"));
        assertTrue(out.contains("09b_computer_targets"), "the last screenshot must be taken");
    }
}
