package com.lanvizo.firecontrol.optic;

import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.net.OpenCameraPayload;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of the Fire Control camera.
 *
 * <p>Opening a camera also hands over every other camera on the same
 * ship, so the client can switch between them.</p>
 */
public final class CameraOptics {

    /** Reach used to *open* a camera, in blocks. */
    public static final double USE_RANGE = 8.0;

    /**
     * Reach for looking out of a camera once opened, in blocks; only declared here, never read in
     * this class.
     */
    public static final double VIEW_RANGE = 64.0;

    /** Upper bound on the cameras collected per vehicle. */
    private static final int MAX_CAMERAS = 32;

    private CameraOptics() {}

    public static void open(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.serverLevel();

        SubLevel containing = Sable.HELPER.getContaining(level, pos);
        if (!(containing instanceof ServerSubLevel vehicle) || vehicle.isRemoved()) {
            // A camera bolted to terrain has nothing to look out of.
            player.displayClientMessage(Component.translatable("message.firecontrol.optic.not_vehicle")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }

        // Distance to the camera, taking the sub-level transform into account.
        double d = Sable.HELPER.distanceSquaredWithSubLevels(level, player.getEyePosition(), Vec3.atCenterOf(pos));
        // Compared squared to skip a square root: 8 blocks becomes 64.
        if (d > USE_RANGE * USE_RANGE) {
            return;
        }

        List<BlockPos> cameras = camerasOn(level, vehicle);
        // Computed from the collected list before any fallback; a used camera missing from the
        // list (past the first 32 scanned) falls back to index 0.
        int start = Math.max(0, cameras.indexOf(pos));
        // Always hand over at least the one the player actually used.
        if (cameras.isEmpty()) {
            // List.of is immutable, unlike the list returned by camerasOn.
            cameras = List.of(pos.immutable());
        }
        PacketDistributor.sendToPlayer(player, new OpenCameraPayload(cameras, start));
    }

    /** Cameras in the vehicle's plot, at most {@link #MAX_CAMERAS}, sorted by packed block position. */
    public static List<BlockPos> camerasOn(ServerLevel level, ServerSubLevel vehicle) {
        List<BlockPos> out = new ArrayList<>();
        BoundingBox3ic plot = vehicle.getPlot().getBoundingBox();
        // betweenClosed reuses one mutable position per step, so each hit must be copied with
        // immutable() before it is kept.
        for (BlockPos p : BlockPos.betweenClosed(plot.minX(), plot.minY(), plot.minZ(),
                plot.maxX(), plot.maxY(), plot.maxZ())) {
            if (!level.getBlockState(p).is(FireControl.CAMERA.get())) {
                continue;
            }
            out.add(p.immutable());
            // The cap applies in scan order, before sorting, so which 32 cameras survive depends
            // on the scan, not on the packed position.
            if (out.size() >= MAX_CAMERAS) {
                break;
            }
        }
        // Sorting by asLong gives a stable order, so the index sent to the client means the same
        // camera on every open.
        out.sort(Comparator.comparingLong(BlockPos::asLong));
        return out;
    }
}
