/*
 * A flying practice target whose movement and hit counting run on the server. launch sets a centre
 * and a path shape, tick steps along a closed loop around that centre at near-constant speed and
 * places the entity on it each tick, and hurt counts hits spaced at least five ticks apart until
 * the limit, then drops the item and removes the entity. Centre, path parameter, shape flag, hit
 * count and launcher id are shared by these methods and saved and restored with the entity, so a
 * reloaded drone resumes its loop and count.
 */
package com.lanvizo.firecontrol.practice;

import com.lanvizo.firecontrol.FireControl;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A practice target that flies a circle or figure-eight around its launch
 * point. After {@link #HITS_TO_DOWN} counted hits it comes down and drops
 * itself as a drone item.
 */
public class PracticeDrone extends FlyingMob implements Enemy {

    /**
     * Compared with >=, so the fifth counted hit downs the drone.
     */
    public static final int HITS_TO_DOWN = 5;

    /** Path radius, in blocks. */
    private static final double RADIUS = 20.0;
    private static final double SPEED = 0.45; // blocks/tick along the path

    /**
     * Stays at the origin until launch or a load sets it, and the whole path is offset from it.
     */
    private Vec3 center = Vec3.ZERO;
    /**
     * In radians, wrapped back by 2π in tick once it passes a full lap.
     */
    private double angle; // path parameter
    private boolean eight;
    private int hits;
    @Nullable
    private UUID owner;

    /** Game time of the last counted hit, for debouncing. */
    private long lastHit = -1_000_000L;

    public PracticeDrone(EntityType<? extends PracticeDrone> type, Level level) {
        super(type, level);
        // Lets setPos in tick carry the drone through blocks without collision.
        this.noPhysics = true; // flies through terrain
        this.setNoGravity(true);
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.FLYING_SPEED, 0.6);
    }

    public void launch(Vec3 center, boolean eight, @Nullable Player by) {
        this.center = center;
        this.eight = eight;
        this.angle = 0;
        this.owner = by == null ? null : by.getUUID();
        // Parameter 0 gives centre plus (RADIUS, 0, 0) for both shapes, since cos 0 = 1 and both
        // sines are 0.
        Vec3 p = pathAt(0);
        moveTo(p.x, p.y, p.z, 0, 0);
        updateName();
    }

    public int hits() {
        return hits;
    }

    Vec3 pathAt(double a) {
        double x = Math.cos(a) * RADIUS;
        // The eight halves and doubles the z wave, crossing the centre at a = π/2 and 3π/2 where x
        // and z are both 0.
        double z = eight ? (Math.sin(2 * a) * RADIUS) / 2 : Math.sin(a) * RADIUS;
        // Vertical bob of ±2 blocks, three cycles per lap.
        return center.add(x, Math.sin(a * 3) * 2, z); // 2 m of bobbing
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only see the position the server sets.
        if (level().isClientSide) return;

        // Advance the path parameter by arc length so the speed stays roughly constant along the curve.
        Vec3 here = pathAt(angle);
        Vec3 ahead = pathAt(angle + 0.01);
        // Numeric blocks-per-radian. For the circle this is about 20, so angle grows about 0.0225
        // per tick and a lap takes roughly 280 ticks. The 1e-2 floor keeps the step finite.
        double perRadian = Math.max(1e-2, ahead.distanceTo(here) / 0.01);
        angle += SPEED / perRadian;
        if (angle > Math.PI * 2) angle -= Math.PI * 2;

        Vec3 next = pathAt(angle);
        // Delta movement is set to the real displacement so velocity matches the teleport done by
        // setPos.
        Vec3 v = next.subtract(position());
        setDeltaMovement(v);
        setPos(next.x, next.y, next.z);
        // A near-vertical or zero step keeps the previous heading instead of an unstable atan2.
        if (v.horizontalDistanceSqr() > 1.0e-6) {
            // Converts atan2 radians to degrees and shifts by 90 so yaw 0 faces +Z.
            float yaw = (float) (Mth.atan2(v.z, v.x) * 57.2957763671875) - 90;
            setYRot(yaw);
            setYBodyRot(yaw);
            setYHeadRot(yaw);
        }
    }

    /**
     * Movement is driven entirely by {@link #tick()}.
     */
    @Override
    public void travel(Vec3 input) {
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isInvulnerableTo(source)) return false;
        // Damage that bypasses invulnerability goes through the normal path.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Such damage bypasses the hit counter and uses normal health handling.
            return super.hurt(source, amount);
        }
        long now = level().getGameTime();
        // With lastHit 100, a hit at 104 is ignored and returns false, and one at 105 counts.
        if (now - lastHit < 5) return false; // one arrow must not be five hits
        lastHit = now;
        hits++;
        updateName();

        playSound(SoundEvents.ARROW_HIT_PLAYER, 2.0F, 0.8F);
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.CRIT, getX(), getY() + 0.3, getZ(), 20, 0.6, 0.3, 0.6, 0.2);
        }

        // The launcher may be offline, in which case no message is sent.
        ServerPlayer by = owner == null ? null : (ServerPlayer) level().getPlayerByUUID(owner);
        if (hits >= HITS_TO_DOWN) {
            if (by != null) {
                by.displayClientMessage(
                        Component.translatable("message.firecontrol.drone.down", hits)
                                .withStyle(ChatFormatting.GREEN),
                        true);
            }
            playSound(SoundEvents.GENERIC_EXPLODE.value(), 1.5F, 1.4F);
            // Drops the item and discards directly, so no normal death or loot path runs.
            spawnAtLocation(new ItemStack(FireControl.PRACTICE_DRONE_ITEM.get()));
            discard();
        } else if (by != null) {
            by.displayClientMessage(
                    Component.translatable("message.firecontrol.drone.hit", hits, HITS_TO_DOWN)
                            .withStyle(ChatFormatting.AQUA),
                    true);
        }
        return true;
    }

    private void updateName() {
        setCustomName(Component.translatable("entity.firecontrol.practice_drone.hits", hits, HITS_TO_DOWN));
        setCustomNameVisible(true);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void doPush(Entity entity) {}

    @Override
    public void checkDespawn() {} // never despawns

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Missing keys read back as 0, false or null in readAdditionalSaveData, so an unsaved
        // drone reloads at the origin with no hits.
        tag.putDouble("CenterX", center.x);
        tag.putDouble("CenterY", center.y);
        tag.putDouble("CenterZ", center.z);
        tag.putDouble("Angle", angle);
        tag.putBoolean("Eight", eight);
        tag.putInt("Hits", hits);
        if (owner != null) tag.putUUID("Launcher", owner);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        center = new Vec3(tag.getDouble("CenterX"), tag.getDouble("CenterY"), tag.getDouble("CenterZ"));
        angle = tag.getDouble("Angle");
        eight = tag.getBoolean("Eight");
        hits = tag.getInt("Hits");
        owner = tag.hasUUID("Launcher") ? tag.getUUID("Launcher") : null;
    }
}
