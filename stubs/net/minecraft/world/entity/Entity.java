// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.Entity, only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityInLevelCallback;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = IDS.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO;
    private boolean onGround, noGravity, shiftKeyDown, invisible;
    public boolean noPhysics;
    public int tickCount;
    private AABB bb;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    private Component customName;
    private EntityInLevelCallback levelCallback = EntityInLevelCallback.NULL;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0, 0, 0);
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public void setLevelCallback(EntityInLevelCallback cb) { this.levelCallback = cb; }

    // ---- position and motion
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    public float getEyeHeight() { return type.getDimensions().height() * 0.85F; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = type.getDimensions().makeBoundingBox(x, y, z);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
    }

    /** Moves by the given offset, stopping on the top of non-air blocks unless noPhysics. */
    public void move(MoverType type, Vec3 d) {
        if (noPhysics) {
            setPos(x + d.x, y + d.y, z + d.z);
            return;
        }
        double ny = y + d.y;
        boolean landed = false;
        if (d.y < 0) {
            int from = Mth.floor(y - 1e-7), to = Mth.floor(ny);
            for (int by = from; by >= to; by--) {
                // Only downward motion meets blocks, tested in the one column under the entity's x
                // and z; Minecraft collides the whole bounding box with block shapes on every
                // axis.
                if (level.getBlockState(BlockPos.containing(x, by, z)).blocksMotion() && by + 1 <= y + 1e-7) {
                    ny = by + 1;
                    landed = true;
                    break;
                }
            }
        }
        setPos(x + d.x, ny, z + d.z);
        onGround = landed || (d.y <= 0 && level.getBlockState(BlockPos.containing(x, y - 0.01, z)).blocksMotion());
        if (landed) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
    }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new Vec3(x, y, z); }
    public float getYRot() { return yRot; }
    public void setYRot(float r) { yRot = r; }
    public float getXRot() { return xRot; }
    public void setXRot(float r) { xRot = r; }
    /** Mouse look: 0.15 degrees a pixel, pitch held within 90 degrees up or down. */
    public void turn(double dx, double dy) {
        setXRot(Math.max(-90F, Math.min(90F, xRot + (float) dy * 0.15F)));
        setYRot(yRot + (float) dx * 0.15F);
    }
    public Vec3 getLookAngle() {
        double p = Math.toRadians(xRot), w = Math.toRadians(-yRot);
        return new Vec3(Math.sin(w) * Math.cos(p), -Math.sin(p), Math.cos(w) * Math.cos(p));
    }
    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(yRot); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean g) { onGround = g; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean g) { noGravity = g; }
    public double getGravity() { return isNoGravity() ? 0 : getDefaultGravity(); }
    protected double getDefaultGravity() { return 0; }

    public AABB getBoundingBox() { return bb; }
    public void setBoundingBox(AABB bb) { this.bb = bb; }
    public float getBbWidth() { return type.getDimensions().width(); }
    public float getBbHeight() { return type.getDimensions().height(); }
    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Vec3 p) { return distanceToSqr(p.x, p.y, p.z); }

    // ---- ticking and life
    public void tick() { baseTick(); }

    /**
     * Only look, tick count, riding and the void check happen here; Minecraft's baseTick also
     * handles fire, fluids and portals.
     */
    public void baseTick() {
        yRotO = yRot;
        tickCount++;
        if (vehicle != null) {
            if (vehicle.isRemoved()) stopRiding();
            else vehicle.positionRider(this);
        }
        if (y < level.getMinBuildHeight() - 64) discard();
    }

    public boolean isAlive() { return !isRemoved(); }
    /** Back into a level after a dimension change. */
    protected void revive(Level to) {
        removalReason = null;
        levelCallback = EntityInLevelCallback.NULL;
        level = to;
    }

    /** The block the entity looks at within the distance (outline shapes). */
    public net.minecraft.world.phys.HitResult pick(double distance, float partial, boolean fluids) {
        Vec3 eye = getEyePosition();
        Vec3 end = eye.add(getLookAngle().scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(eye, end, net.minecraft.world.level.ClipContext.Block.OUTLINE,
                fluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE, this));
    }

    public boolean isRemoved() { return removalReason != null; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void remove(RemovalReason reason) { setRemoved(reason); }

    public void setRemoved(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (reason.shouldDestroy()) {
            stopRiding();
            ejectPassengers();
        }
        levelCallback.onRemove(reason);
    }

    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    /**
     * Only removal counts here; Minecraft also checks the invulnerable flag and fire immunity
     * against fire damage.
     */
    public boolean isInvulnerableTo(DamageSource source) { return isRemoved(); }
    public boolean fireImmune() { return type.fireImmune(); }
    public boolean isPushable() { return false; }
    public boolean isSpectator() { return false; }

    public ItemEntity spawnAtLocation(ItemStack stack) { return spawnAtLocation(stack, 0); }

    public ItemEntity spawnAtLocation(ItemStack stack, float dy) {
        if (stack.isEmpty() || level.isClientSide) return null;
        ItemEntity item = new ItemEntity(level, x, y + dy, z, stack);
        level.addFreshEntity(item);
        return item;
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        // The sound is always NEUTRAL and never silenced here; Minecraft uses the entity's own
        // sound source and skips silent entities.
        level.playSound(null, x, y, z, sound, net.minecraft.sounds.SoundSource.NEUTRAL, volume, pitch);
    }

    // ---- riding
    public Entity getVehicle() { return vehicle; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public Entity getRootVehicle() { return vehicle == null ? this : vehicle.getRootVehicle(); }

    public boolean startRiding(Entity e, boolean force) {
        // The force flag is ignored and no canRide or canAddPassenger check or mount event runs,
        // unlike Minecraft.
        if (e == this || e.isRemoved() || e.getRootVehicle() == this) return false;
        stopRiding();
        vehicle = e;
        e.passengers.add(this);
        e.positionRider(this);
        return true;
    }

    public void stopRiding() {
        if (vehicle == null) return;
        Entity v = vehicle;
        vehicle = null;
        v.passengers.remove(this);
    }

    public void ejectPassengers() {
        for (Entity p : getPassengers()) p.stopRiding();
    }

    /** Called each tick for riders: moves the rider onto the vehicle. */
    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (vehicle != null) vehicle.positionRider(this);
    }

    protected void positionRider(Entity p) {
        // Riders sit at three quarters of the vehicle's height here, not at Minecraft's passenger
        // attachment points.
        p.setPos(x, y + getBbHeight() * 0.75, z);
    }

    // ---- names, flags and data
    public Component getName() { return customName != null ? customName : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public void setCustomName(Component name) { customName = name; }
    /**
     * Drops the flag, unlike Minecraft, which stores it in entity data.
     */
    public void setCustomNameVisible(boolean v) {}
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean s) { shiftKeyDown = s; }
    /**
     * Follows the shift key here, while Minecraft checks for the crouching pose.
     */
    public boolean isCrouching() { return shiftKeyDown; }
    /**
     * Always false in this stub, as nothing sets the field; Minecraft reads the invisibility flag
     * from entity data.
     */
    public boolean isInvisible() { return invisible; }

    protected void addAdditionalSaveData(CompoundTag tag) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getName().getString() + " id=" + id + " " + String.format("%.2f, %.2f, %.2f", x, y, z) + "]";
    }

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;

        RemovalReason(boolean destroy) { this.destroy = destroy; }

        public boolean shouldDestroy() { return destroy; }
    }
}
