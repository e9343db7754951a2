/*
 * Builds two FTB teams from three fresh players, places a computer owned by one of them, and
 * checks that edit rights follow team membership. It then builds two furnace clusters 80 blocks
 * either side of the computer and claims one chunk for each team. It switches auto-targeting to
 * bases only and ticks the server, after which only the rival's claimed cluster may be listed, as
 * an enemy base labelled with the rival team's name.
 */
package com.lanvizo.firecontrol.compat;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.block.BallisticComputerBlockEntity;
import com.lanvizo.firecontrol.iff.Iff;
import com.lanvizo.firecontrol.target.Contact;
import com.mojang.authlib.GameProfile;

import dev.ftb.mods.ftbchunks.api.FTBChunksAPI;
import dev.ftb.mods.ftblibrary.math.ChunkDimPos;
import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.Launcher;

/** FTB Teams and Chunks decide who may edit a computer and which claimed bases it targets. */
class FtbTeamsTest {
    @Test
    void teammatesEditAndFriendlyClaimsAreNoTargets() {
        Launcher.boot(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer();
        ServerLevel level = server.overworld();
        ServerPlayer owner = player(server, "Owner"), mate = player(server, "Mate"), stranger = player(server, "Stranger");
        Team team = FTBTeamsAPI.api().getManager().createTeam("Home", owner.getUUID(), mate.getUUID());
        Team rival = FTBTeamsAPI.api().getManager().createTeam("Rival", stranger.getUUID());

        BlockPos pos = new BlockPos(0, 64, 0);
        level.setBlockAndUpdate(pos, FireControl.COMPUTER.get().defaultBlockState());
        var be = (BallisticComputerBlockEntity) level.getBlockEntity(pos);
        // Mate shares the owner's team and may edit; Stranger belongs only to Rival and may not.
        be.setOwner(owner);
        assertTrue(be.mayEdit(mate));
        assertFalse(be.mayEdit(stranger));

        // Home covers x 80 to 83 (chunk 5) and the enemy x -80 to -77 (chunk -5), each inside a
        // single claimed chunk.
        BlockPos home = base(level, 80), enemy = base(level, -80);
        FTBChunksAPI.api().getManager().claim(new ChunkDimPos(level.dimension(), new ChunkPos(home)), team);
        FTBChunksAPI.api().getManager().claim(new ChunkDimPos(level.dimension(), new ChunkPos(enemy)), rival);
        // Every setting is passed back unchanged except the auto-target flags, which become the
        // BASE bit alone, and the empty string argument.
        be.applySettings(be.arcMode(), be.aimPoint(), be.fireMode(), be.spread(), be.manual(), be.manualTarget(),
                Contact.Kind.BASE.bit, "", be.role());
        // Twenty ticks give the computer time to scan for bases before its list is read.
        for (int i = 0; i < 20; i++) server.tickServer(() -> true);
        // The home cluster is claimed by the owner's own team and must be left out, leaving one
        // entry.
        assertEquals(1, be.bases().size(), be.bases().toString());
        Contact b = be.bases().get(0);
        assertEquals(Iff.Side.ENEMY, b.side());
        assertTrue(b.label().startsWith("Rival base"), b.label());
    }

    static ServerPlayer player(MinecraftServer server, String name) {
        // Each call draws a random UUID, so players with the same name are still distinct.
        return new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), name));
    }

    /** Twelve furnaces, a base by the default score, x blocks away. */
    static BlockPos base(ServerLevel level, int x) {
        // Cluster offsets from i: x = i % 4, z = (i / 4) % 2, y = i / 8. So i = 0 to 7 fill a 4 by
        // 2 bottom layer, and i = 8 to 11 fill the z = 0 row one block higher, giving twelve
        // distinct blocks. For example, i = 9 lands at x+1, y+1, z+0.
        BlockPos c = new BlockPos(x, 64, 2);
        for (int i = 0; i < 12; i++) level.setBlockAndUpdate(c.offset(i % 4, i / 8, (i / 4) % 2), Blocks.FURNACE.defaultBlockState());
        return c;
    }
}
