// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile, a cannon round flying by gravity and drag.
package rbasamoyai.createbigcannons.munitions;

import java.util.Set;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import org.jetbrains.annotations.Nullable;
import rbasamoyai.createbigcannons.munitions.config.DimensionMunitionProperties;
import rbasamoyai.createbigcannons.munitions.config.DimensionMunitionPropertiesHandler;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public abstract class AbstractCannonProjectile extends Entity {
    private static final DamageType CANNON_PROJECTILE = new DamageType("createbigcannons.cannon_projectile", Set.of());
    @Nullable private Entity owner;
    protected int lifetime = 1200;
    protected int age;
    private final BallisticPropertiesComponent ballistics;

    protected AbstractCannonProjectile(EntityType<? extends AbstractCannonProjectile> type, Level level, BallisticPropertiesComponent ballistics) {
        super(type, level);
        this.ballistics = ballistics;
    }

    protected BallisticPropertiesComponent getBallisticProperties() {
        return ballistics;
    }

    /** Damage dealt to an entity the round strikes. */
    protected float getEntityDamage() {
        return 30;
    }

    public void setLifetime(int ticks) {
        this.lifetime = ticks;
    }

    public void setOwner(@Nullable Entity owner) {
        this.owner = owner;
    }

    @Nullable
    public Entity getOwner() {
        return owner != null && !owner.isRemoved() ? owner : null;
    }

    /** Acceleration this tick: gravity plus drag against the velocity (never more than the speed). */
    protected Vec3 getForces(Vec3 velocity) {
        BallisticPropertiesComponent bp = getBallisticProperties();
        DimensionMunitionProperties dim = DimensionMunitionPropertiesHandler.getProperties(level());
        double speed = velocity.length();
        double drag = bp.drag() * dim.dragMultiplier() * speed;
        if (bp.isQuadraticDrag()) drag *= speed;
        drag = Math.min(drag, speed);
        Vec3 dragAcc = speed < 1e-9 ? Vec3.ZERO : velocity.scale(-drag / speed);
        return dragAcc.add(0, bp.gravity() * dim.gravityMultiplier(), 0);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide || isRemoved()) return;
        Vec3 pos = position();
        Vec3 vel = getDeltaMovement();
        Vec3 acc = getForces(vel);
        Vec3 next = pos.add(vel).add(acc.scale(0.5));
        BlockHitResult blockHit = level().clip(new ClipContext(pos, next, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, CollisionContext.empty()));
        double reach = blockHit.getType() == HitResult.Type.MISS ? pos.distanceTo(next) : pos.distanceTo(blockHit.getLocation());
        Entity struck = null;
        Vec3 struckAt = null;
        AABB sweep = new AABB(pos, next).inflate(1);
        for (Entity e : level().getEntitiesOfClass(Entity.class, sweep, this::canHit)) {
            Vec3 at = e.getBoundingBox().inflate(0.3).clip(pos, next).orElse(null);
            if (at != null && pos.distanceTo(at) <= reach) {
                reach = pos.distanceTo(at);
                struck = e;
                struckAt = at;
            }
        }
        if (struck != null) {
            setPos(struckAt.x, struckAt.y, struckAt.z);
            struck.hurt(new DamageSource(CANNON_PROJECTILE, this, getOwner()), getEntityDamage());
            discard();
            return;
        }
        // Any block hit only stops and removes the round here, whereas Create Big Cannons rounds
        // can break, penetrate or ricochet off blocks.
        if (blockHit.getType() != HitResult.Type.MISS) {
            Vec3 at = blockHit.getLocation();
            setPos(at.x, at.y, at.z);
            discard();
            return;
        }
        setPos(next.x, next.y, next.z);
        setDeltaMovement(vel.add(acc));
        if (++age > lifetime) discard();
    }

    protected boolean canHit(Entity e) {
        return e instanceof LivingEntity && e != getOwner() && e.isAlive() && !e.isSpectator();
    }
}
