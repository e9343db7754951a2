/*
 * Places a computer at height 120 and a husk ten blocks east of a muzzle point. It registers an
 * expected shot from that muzzle with ShellTracker, laid on a point far past the husk, then spawns
 * a Create Big Cannons shot at the muzzle moving east. The server ticks until the husk dies or 20
 * ticks pass, and the computer must then count exactly one kill. Because the target point is
 * nowhere near the husk, the credit can only come from matching the killing shell to the computer.
 */
package com.lanvizo.firecontrol.control;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.Test;

/** J6: a mob killed by one of our shells is a kill in the firing computer's stats. */
class ShellKillTest {
    @Test
    void killByOurShellIsCredited() {
        Launcher.boot(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        level.setBlockAndUpdate(new BlockPos(0, 120, 0), FireControl.COMPUTER.get().defaultBlockState());
        BallisticComputerBlockEntity computer = (BallisticComputerBlockEntity) level.getBlockEntity(new BlockPos(0, 120, 0));
        Husk husk = EntityType.HUSK.create(level);
        husk.setPos(12.5, 120, 0.5);
        level.addFreshEntity(husk);
        // The shot was laid on a point far behind the husk, so only the shell's own kill can credit it.
        Vec3 muzzle = new Vec3(2.5, 121, 0.5);
        // The shot is registered before the shell exists, so the new shell appearing at the muzzle
        // can be matched to this computer.
        ShellTracker.expect(level, muzzle, 2, computer,
                new ShellTracker.ShotTarget("point", "", 1, new Vec3(80.5, 121, 0.5), false, false), level.getGameTime());
        Entity shell = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("createbigcannons", "shot")).create(level);
        shell.setPos(muzzle.x, muzzle.y, muzzle.z);
        // At 2 blocks a tick from x 2.5, the shell reaches the husk at x 12.5 in about five ticks,
        // well inside the 20-tick budget.
        shell.setDeltaMovement(new Vec3(2, 0, 0));
        level.addFreshEntity(shell);
        // The loop stops as soon as the husk dies, so later ticks cannot change the count.
        for (int i = 0; i < 20 && husk.isAlive(); i++) server.tickServer(() -> true);
        assertEquals(1, computer.kills());
    }
}
