// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.cannon_control.contraption.PitchOrientedContraptionEntity, the turning entity carrying a mounted cannon.
package rbasamoyai.createbigcannons.cannon_control.contraption;

import com.simibubi.create.content.contraptions.Contraption;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PitchOrientedContraptionEntity extends Entity {
    private Contraption contraption;
    /** Degrees; yaw 0 along +Z growing toward -X, pitch positive up. */
    public float yaw, pitch;
    private float initialYaw;
    private BlockPos controllerPos;

    public PitchOrientedContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** Places the entity at the pivot block, pointing the contraption's initial way. */
    public void setContraption(Contraption contraption, BlockPos controllerPos) {
        this.contraption = contraption;
        this.controllerPos = controllerPos;
        BlockPos a = contraption.anchor;
        setPos(a.getX() + 0.5, a.getY() + 0.5, a.getZ() + 0.5);
        Direction o = contraption instanceof AbstractMountedCannonContraption c ? c.initialOrientation() : Direction.NORTH;
        initialYaw = yawOf(o);
        yaw = initialYaw;
    }

    public Contraption getContraption() {
        return contraption;
    }

    /** Stand-in mounts lay any cannon from straight down to straight up. */
    public float maximumElevation() {
        return 90;
    }

    public float maximumDepression() {
        return 90;
    }

    public void setAngles(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = Math.max(-maximumDepression(), Math.min(maximumElevation(), pitch));
    }

    private static float yawOf(Direction o) {
        return (float) Math.toDegrees(Math.atan2(-o.getStepX(), o.getStepZ()));
    }

    /** Local contraption coordinates to world ones: pitch about the axis across the bore, then yaw about the pivot.
     *  The server pose has no render interpolation, so partialTicks does not matter. */
    public Vec3 toGlobalVector(Vec3 local, float partialTicks) {
        float yw = yaw, pt = pitch;
        Direction o = contraption instanceof AbstractMountedCannonContraption c ? c.initialOrientation() : Direction.NORTH;
        Vec3 v = local.subtract(0.5, 0.5, 0.5);
        Vec3 f = new Vec3(o.getStepX(), 0, o.getStepZ());
        Vec3 r = f.cross(new Vec3(0, 1, 0));
        double a = v.dot(f), b = v.y, c = v.dot(r);
        double p = Math.toRadians(pt), cp = Math.cos(p), sp = Math.sin(p);
        double fa = a * cp - b * sp, up = a * sp + b * cp;
        Vec3 w = f.scale(fa).add(r.scale(c)).add(0, up, 0);
        double d = Math.toRadians(yw - initialYaw), cd = Math.cos(d), sd = Math.sin(d);
        Vec3 turned = new Vec3(w.x * cd - w.z * sd, w.y, w.x * sd + w.z * cd);
        return position().add(turned);
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && (controllerPos == null
                || !(level().getBlockEntity(controllerPos) instanceof rbasamoyai.createbigcannons.cannon_control.cannon_mount.CannonMountBlockEntity))) {
            discard();
        }
    }
}
