/*
 * Boots a dedicated server once, places a ballistic computer at 0,64,0 and a MinimalComputer on
 * its west side, then drives the block only through peripheral calls and reads the results back
 * from the block entity. The block entity and the computer are static and shared by every test in
 * the class, so state left by one test is seen by the next. Setters are called by name with string
 * or number arguments; bad names must surface as a LuaException whose message lists the allowed
 * values.
 */
package com.lanvizo.firecontrol.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity.FireMode;
import com.lanvizo.firecontrol.target.AutoTargeting;
import com.lanvizo.firecontrol.target.Contact;

import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.shared.computer.MinimalComputer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

/** A computer next to a placed ballistic computer drives it through the computercraft:peripheral capability. */
class CcPeripheralTest {
    static BallisticComputerBlockEntity be;
    static MinimalComputer pc;

    @BeforeAll
    static void place() {
        Launcher.boot(Dist.DEDICATED_SERVER);
        ServerLevel level = new MinecraftServer().overworld();
        BlockPos pos = new BlockPos(0, 64, 0);
        level.setBlockAndUpdate(pos, FireControl.COMPUTER.get().defaultBlockState());
        be = (BallisticComputerBlockEntity) level.getBlockEntity(pos);
        // The computer sits west of the block, so `call` reaches the block through its own east
        // side.
        pc = new MinimalComputer(level, pos.west());
    }

    static Object call(String method, Object... args) throws LuaException {
        return pc.call(Direction.EAST, method, args);
    }

    @Test
    void getterSetterAndBadEnum() throws LuaException {
        // The fire mode is read before any setter changes it here, and the default is reported as
        // "network".
        assertEquals("network", ((Map<?, ?>) call("getSettings")).get("fireMode"));
        // Mixed case ("Hold") and, below, surrounding spaces (" Focus ") must still match the enum
        // names.
        call("setFireMode", "Hold");
        assertEquals(FireMode.HOLD, be.fireMode());
        call("setDistribution", " Focus ");
        assertEquals(AutoTargeting.Distribution.FOCUS, be.distribution());
        LuaException e = assertThrows(LuaException.class, () -> call("setArc", "sideways"));
        // The message ends with the allowed arc names, so a script can show the user the choices.
        assertTrue(e.getMessage().endsWith("expected one of auto, low, high"), e.getMessage());
    }

    @Test
    void autoTargetNamesAndFlags() throws LuaException {
        call("setAutoTarget", "launch", true);
        call("setAutoTarget", "BASE", false);
        // "launch" sets bit 0x40, while "BASE" in capitals clears the BASE bit, so name matching
        // ignores case here too.
        assertEquals(0x40, be.autoFlags() & 0x40);
        assertEquals(0, be.autoFlags() & Contact.Kind.BASE.bit);
        // The settings map gives the flags back as lowercase names mapped to booleans.
        Map<?, ?> auto = (Map<?, ?>) ((Map<?, ?>) call("getSettings")).get("autoTargets");
        assertEquals(true, auto.get("launch"));
        assertEquals(false, auto.get("base"));
        assertThrows(LuaException.class, () -> call("setAutoTarget", "dragon", true));
    }

    @Test
    void zonesClearAndStats() throws LuaException {
        call("addNoFireZone", 0.0, 0.0, 10.0, 10.0);
        // The second add returns 2.
        assertEquals(2, call("addNoFireZone", 50.0, 50.0, 40.0, 40.0));
        // The preemptive timeout fails the test after five seconds if clearing never returns,
        // instead of hanging the run.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> call("clearNoFireZones"));
        assertTrue(be.zones().isEmpty());
        be.recordShot(true, "a", 1, 0);
        be.recordShot(true, "b", 1, 0);
        be.recordShot(true, "c", 1, 0);
        be.recordShot(false, "d", 9, 0);
        // Three hits out of four shots give 3 / 4 = 75.0 percent.
        assertEquals(75.0, ((Map<?, ?>) call("getStats")).get("accuracy"));
        call("resetStats");
        Map<?, ?> stats = (Map<?, ?>) call("getStats");
        // With no shots left, accuracy is reported as 0.0 rather than as the result of dividing by
        // zero.
        assertEquals(0.0, stats.get("accuracy"));
        assertEquals(0, be.shots());
    }
}
