// Stand-in for Minecraft 1.21.1: net.minecraft.client.Camera, posed each frame from the viewing entity (no collision for detached views).
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot, roll;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick) {
        // partialTick is ignored here; the game interpolates rotation and position between ticks.
        setRotation(entity.getYRot() + (thirdPersonReverse ? 180 : 0),
            thirdPersonReverse ? -entity.getXRot() : entity.getXRot(), 0);
        Vec3 eye = entity.getEyePosition();
        if (detached) {
            // Four blocks back along the view, as the game does before its collision check.
            double y = Math.toRadians(yRot), x = Math.toRadians(xRot);
            eye = eye.add(Math.sin(y) * Math.cos(x) * 4, Math.sin(x) * 4, -Math.cos(y) * Math.cos(x) * 4);
        }
        setPosition(eye);
    }

    protected void setRotation(float yRot, float xRot, float roll) {
        this.yRot = yRot;
        this.xRot = xRot;
        this.roll = roll;
    }

    protected void setPosition(Vec3 pos) {
        this.position = pos;
    }

    public Vec3 getPosition() {
        return position;
    }

    public float getYRot() {
        return yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public float getRoll() {
        return roll;
    }
}
