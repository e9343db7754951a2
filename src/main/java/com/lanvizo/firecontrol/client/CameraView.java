package com.lanvizo.firecontrol.client;

import com.lanvizo.firecontrol.FireControl;
import com.lanvizo.firecontrol.net.BattleMapPayload;
import com.lanvizo.firecontrol.net.GunnerPayload;
import com.lanvizo.firecontrol.net.OpenCameraPayload;
import com.lanvizo.firecontrol.optic.CameraOptics;
import com.lanvizo.firecontrol.optic.OpticMath;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Seated optic sight for a command chair: drives the player camera from a server-granted camera
 * list, with an overlay and a 1x/2x/4x/8x zoom that narrows the FOV and steers by mouse delta.
 * {@link #active()} is the single hub the GUI/input layers consult.
 */
public final class CameraView {
    private static final double[] ZOOMS = {1, 2, 4, 8};

    /**
     * Server-granted camera positions; index points into this list while the sight is open.
     */
    private static List<BlockPos> cameras = new ArrayList<>();
    /**
     * -1 means the sight is closed; every accessor keys off this sentinel via active().
     */
    private static int index = -1;
    /** Local look angles relative to the ship (degrees). */
    private static double localYaw;
    private static double localPitch;
    /**
     * Index into ZOOMS, kept within 0..3 by scroll(); reset to 0 on open.
     */
    private static int zoom;
    /**
     * Set on close so the still-held sneak key that closed the sight is not passed on as a sneak;
     * cleared once the key is released.
     */
    private static boolean holdShift;
    /**
     * Only the first open records the camera type, so switching cameras or reopening never
     * overwrites the view to restore on close.
     */
    private static @Nullable CameraType previousCameraType;
    /** Client-side rangefinder distance (m) to what the sight is pointed at, or -1 = beyond range. */
    private static double range = -1;

    /** The raycast max range. */
    private static final double RANGEFINDER = 1024;

    /** Last computed sight angles, shown in the overlay. */
    private static @Nullable OpticMath.Angles lastAngles;

    /** Gunner mode: left-click fires the barrel. */
    private static boolean gunner;
    /**
     * Latched by a click and consumed, fired or not, at the end of the next tick.
     */
    private static boolean triggerPulled;

    /** 0 = normal, 1 = night vision, 2 = thermal. */
    private static int vision;
    /**
     * Tracks whether this class added the night-vision effect, so it only removes its own and
     * never one from a potion.
     */
    private static boolean addedNightVision;

    private static int ticks;

    private CameraView() {
    }

    public static boolean active() {
        return index >= 0;
    }

    /** One-shot sneak suppression for the close. */
    public static boolean suppressSneak() {
        // True while viewing and for the ticks after close until sneak is released.
        return active() || holdShift;
    }

    public static double zoom() {
        return active() ? ZOOMS[zoom] : 1;
    }

    public static void open(OpenCameraPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (payload.cameras().isEmpty() || mc.player == null) return;
        cameras = new ArrayList<>(payload.cameras());
        // floorMod keeps any server index, even negative or too large, inside the list: index 5
        // with 3 cameras gives 2, -1 gives 2.
        index = Math.floorMod(payload.index(), cameras.size());
        zoom = 0;
        resetLook();
        if (previousCameraType == null) previousCameraType = mc.options.getCameraType();
        mc.options.setCameraType(CameraType.FIRST_PERSON);
    }

    public static void close() {
        if (!active()) return;
        index = -1;
        gunner = false;
        setVision(0);
        lastAngles = null;
        // The close may have come from sneak; holding suppression stops the player from crouching
        // or leaving the seat on the same press.
        holdShift = true;
        Minecraft mc = Minecraft.getInstance();
        if (previousCameraType != null) {
            mc.options.setCameraType(previousCameraType);
            previousCameraType = null;
        }
    }

    private static void resetLook() {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        net.minecraft.world.level.block.state.BlockState state = level == null ? null
            : level.getBlockState(cameras.get(index));
        // Blocks without FACING fall back to NORTH so look angles are always defined.
        net.minecraft.core.Direction facing = state != null
            && state.hasProperty(net.minecraft.world.level.block.DirectionalBlock.FACING)
            ? state.getValue(net.minecraft.world.level.block.DirectionalBlock.FACING)
            : net.minecraft.core.Direction.NORTH;
        double[] angles = OpticMath.facingAngles(facing);
        localYaw = angles[0];
        localPitch = angles[1];
    }

    /** Whether gunner mode is on (only then can the gun be fired from the sight). */
    public static boolean gunner() {
        return active() && gunner;
    }

    public static void toggleGunner() {
        if (!active()) return;
        gunner = !gunner;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null) {
            player.displayClientMessage(Component
                .translatable(gunner ? "message.firecontrol.gunner.on" : "message.firecontrol.gunner.off")
                .withStyle(gunner ? net.minecraft.ChatFormatting.GOLD : net.minecraft.ChatFormatting.GRAY), true);
        }
    }

    /** Left-click in gunner mode fires on the next tick. */
    public static void pullTrigger() {
        triggerPulled = true;
    }

    /** True while the thermal view is on. */
    public static boolean thermal() {
        return active() && vision == 2;
    }

    /** Cycles normal -> night vision -> thermal -> normal. */
    public static void cycleVision() {
        // Steps 0 -> 1 -> 2 -> 0.
        if (active()) setVision((vision + 1) % 3);
    }

    private static void setVision(int v) {
        vision = v;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            addedNightVision = false;
            return;
        }
        // Both night vision and thermal use the effect; duration -1 is infinite, with no particles
        // or icon.
        if (v > 0 && !addedNightVision && !player.hasEffect(net.minecraft.world.effect.MobEffects.NIGHT_VISION)) {
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                net.minecraft.world.effect.MobEffects.NIGHT_VISION, -1, 0, false, false, false));
            addedNightVision = true;
        } else if (v == 0 && addedNightVision) {
            player.removeEffect(net.minecraft.world.effect.MobEffects.NIGHT_VISION);
            addedNightVision = false;
        }
    }

    public static void next() {
        // With one camera there is nothing to switch to, and the look is not reset.
        if (!active() || cameras.size() <= 1) return;
        index = (index + 1) % cameras.size();
        resetLook();
    }

    /** Scroll steps the zoom level (vanilla scroll is swallowed while viewing). */
    public static void scroll(double delta) {
        // Each scroll notch moves one level regardless of delta magnitude, clamped to 1x..8x.
        zoom = Math.max(0, Math.min(ZOOMS.length - 1, zoom + (delta > 0 ? 1 : -1)));
    }

    /** Mouse delta -> local look, scaled down with zoom for precision. */
    public static void turn(double dx, double dy) {
        double z = zoom();
        // At 8x a 100-pixel move turns 100 * 0.15 / 8 = 1.875 degrees, against 15 at 1x.
        localYaw += dx * 0.15 / z;
        // Pitch is clamped just short of straight up or down; yaw is left unbounded.
        localPitch = Math.max(-89, Math.min(89, localPitch + dy * 0.15 / z));
    }

    public static void tick() {
        Minecraft mc = Minecraft.getInstance();
        // Runs before the active check so suppression clears even after the sight has closed.
        if (holdShift && !mc.options.keyShift.isDown()) holdShift = false;
        if (!active()) return;

        if (mc.player == null || mc.level == null || !mc.player.isAlive()) {
            close();
            return;
        }

        // Drop cameras whose block is gone; close when none remain.
        BlockPos pos = cameras.get(index);
        if (!mc.level.getBlockState(pos).is(FireControl.CAMERA.get())) {
            cameras.remove(index);
            if (cameras.isEmpty()) {
                close();
                return;
            }
            // Removal shifts later entries down, so the same index now names the next camera; the
            // modulo wraps past the end.
            index %= cameras.size();
            resetLook();
            pos = cameras.get(index);
        }
        // A camera not on a sub-level has no ship pose to aim from, so the sight cannot work.
        if (Sable.HELPER.getContainingClient(pos) == null) {
            mc.player.displayClientMessage(Component.translatable("message.firecontrol.optic.not_vehicle")
                .withStyle(net.minecraft.ChatFormatting.RED), true);
            close();
            return;
        }
        // Close when the player is more than 64 blocks from the camera.
        double distSq = Sable.HELPER.distanceSquaredWithSubLevels(
            mc.level, mc.player.getEyePosition(), Vec3.atCenterOf(pos));
        // Compared squared to avoid a square root; the distance accounts for sub-level transforms.
        if (distSq > CameraOptics.VIEW_RANGE * CameraOptics.VIEW_RANGE) {
            close();
            return;
        }
        // Sneak is the exit key; holdShift set by close() keeps it from acting as a movement
        // sneak.
        if (mc.options.keyShift.isDown()) {
            close();
            return;
        }

        // Rangefinder: raycast the sight along its aim (block outlines, range-capped) to get
        // the distance to what it is pointed at.
        View view = view(1f);
        if (view != null) {
            Vec3 end = view.pos().add(view.angles().forward().scale(RANGEFINDER));
            net.minecraft.world.phys.BlockHitResult hit = mc.level.clip(new net.minecraft.world.level.ClipContext(
                view.pos(), end, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                net.minecraft.world.level.ClipContext.Fluid.NONE, mc.player));
            range = hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS
                ? -1 : hit.getLocation().distanceTo(view.pos());
        }
        // Gunner aim watcher: while on, stream the sight ray to the server every 4 ticks; a pull
        // always goes out immediately.
        ticks++;
        boolean fire = triggerPulled || (gunner && mc.options.keyAttack.isDown());
        // Sends every 4th tick, about five times a second at 20 ticks/s, plus on any fire so a
        // shot is never delayed.
        if (gunner && view != null && (ticks % 4 == 0 || fire)) {
            PacketDistributor.sendToServer(new GunnerPayload(
                pos, view.pos(), view.angles().forward(), fire));
        }
        // Cleared even when nothing was sent, so a click made without a view is dropped rather
        // than fired later.
        triggerPulled = false;
    }

    /** The sight's world position and look angles. */
    public record View(Vec3 pos, OpticMath.Angles angles) {
    }

    /** Where the sight is and where it points this frame, from the ship's render pose. */
    public static @Nullable View view(float partialTick) {
        if (!active()) return null;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return null;
        BlockPos pos = cameras.get(index);
        net.minecraft.world.level.block.state.BlockState state = mc.level.getBlockState(pos);
        ClientSubLevel ship = Sable.HELPER.getContainingClient(pos);
        if (ship == null
            || !state.hasProperty(net.minecraft.world.level.block.DirectionalBlock.FACING)) {
            return null;
        }
        net.minecraft.core.Direction facing =
            state.getValue(net.minecraft.world.level.block.DirectionalBlock.FACING);
        var pose = ship.renderPose(partialTick);
        Vec3 lens = Vec3.atCenterOf(pos).add(
            facing.getStepX() * 0.56, facing.getStepY() * 0.56, facing.getStepZ() * 0.56);
        OpticMath.Angles angles = OpticMath.worldAngles(pose.orientation(), localYaw, localPitch);
        // Cached for the overlay, which has no partial tick of its own.
        lastAngles = angles;
        return new View(pose.transformPosition(lens), angles);
    }

    /** The overlay: vision tint, dimmed surround, reticle, data lines, mode line. */
    public static void renderOverlay(GuiGraphics g) {
        if (!active()) return;
        Minecraft mc = Minecraft.getInstance();
        int w = g.guiWidth(), h = g.guiHeight();
        int cx = w / 2, cy = h / 2;
        int green = gunner ? 0xFFFFB040 : 0xFF7CFF9A; // gunner tints the sight amber
        int dim = 0x80000000;
        // Half the shorter screen side minus 8, so the square sight always fits with a margin.
        int r = Math.min(w, h) / 2 - 8;

        // Vision filter inside the sight area: green tint for night vision, dark tint for thermal.
        if (vision == 1) {
            g.fill(cx - r, cy - r, cx + r, cy + r, 0x3000FF40);
        } else if (vision == 2) {
            g.fill(cx - r, cy - r, cx + r, cy + r, 0x60101820);
        }

        // Dim the outside of the sight area.
        g.fill(0, 0, w, cy - r, dim);
        g.fill(0, cy + r, w, h, dim);
        g.fill(0, cy - r, cx - r, cy + r, dim);
        g.fill(cx + r, cy - r, w, cy + r, dim);

        // Range-estimation reticle: cross arms, a longer lower arm, and stadia ticks below.
        int gap = 4, len = 26;
        g.fill(cx - len, cy, cx - gap, cy + 1, green);
        g.fill(cx + gap, cy, cx + len, cy + 1, green);
        g.fill(cx, cy - len, cx + 1, cy - gap, green);
        // The lower arm is 20 longer than the others to carry the stadia ticks.
        g.fill(cx, cy + gap, cx + 1, cy + len + 20, green);
        for (int i = 1; i <= 4; i++) {
            int y = cy + gap + i * 8;
            // Tick i is 2i + 7 wide, widening downward: i = 1 gives 9, i = 4 gives 15.
            g.fill(cx - 3 - i, y, cx + 4 + i, y + 1, green);
        }
        g.fill(cx, cy, cx + 1, cy + 1, 0xFFFF5050); // red hold dot

        Font font = mc.font;
        String top = String.format(Locale.ROOT, "OPTIC %d/%d   ZOOM %dx",
            index + 1, cameras.size(), (int) zoom());
        g.drawString(font, top, cx - r + 6, cy - r + 6, green, false);
        if (lastAngles != null) {
            // Shifts yaw by 180 and wraps into 0..360 with a double modulo so negative yaws stay
            // positive: yaw -90 gives bearing 90.
            double bearing = ((lastAngles.yaw() + 180f) % 360f + 360f) % 360f;
            String dir = String.format(Locale.ROOT, "BRG %03d   EL %+.1f   ROLL %+.0f",
                (int) bearing, -lastAngles.pitch(), lastAngles.roll());
            g.drawString(font, dir, cx - r + 6, cy - r + 18, green, false);
        }
        String rng = range < 0 ? "RANGE ----"
            : String.format(Locale.ROOT, "RANGE %d m", (int) Math.round(range));
        g.drawString(font, rng, cx + 10, cy + 10, green, false);
        String mode = (vision == 1 ? "NV  " : vision == 2 ? "THERMAL  " : "")
            + (gunner ? "GUNNER" : "");
        if (!mode.isEmpty()) {
            g.drawString(font, mode.trim(), cx - r + 6, cy - r + 30, green, false);
        }
        // Gunner: the first gun's status readout.
        if (gunner) {
            BattleMapPayload data = ChairHud.data();
            if (data != null && !data.guns().isEmpty()) {
                // Limit -1 keeps trailing empty fields; the first field names the status
                // translation key.
                String[] parts = data.guns().get(0).split("\\|", -1);
                String status = Component
                    .translatable("status.firecontrol." + parts[0].toLowerCase(Locale.ROOT)).getString();
                // Trimmed to the sight width less the 6-pixel margins.
                g.drawString(font, font.plainSubstrByWidth(status, 2 * r - 12),
                    cx - r + 6, cy - r + 42, green, false);
            }
        }
        Component hint = Component.translatable("gui.firecontrol.optic.hint");
        g.drawString(font, hint, cx - font.width(hint) / 2, cy + r - 14, 0xFFB8D8C0, false);
    }
}
