/*
 * Overrides the vanilla camera pose with an optic view: after Camera.setup finishes, it asks
 * CameraView for a view at the current partial tick and, when one exists, replaces the rotation
 * and position that setup just computed.
 */
package com.lanvizo.firecontrol.mixin.client;

import com.lanvizo.firecontrol.client.CameraView;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Re-poses the camera onto the active optic view, if there is one. */
@Mixin(value = Camera.class, priority = 1500)
public abstract class CameraMixin {

    @Shadow
    protected abstract void setRotation(float yRot, float xRot, float rZ);

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    /**
     * Injecting at TAIL lets vanilla's own placement run first and then overwrites it; a null view
     * leaves it untouched.
     */
    @Inject(method = "setup", at = @At("TAIL"))
    private void fc$optic(BlockGetter level, Entity entity, boolean detached,
                          boolean thirdPersonReverse, float partialTick, CallbackInfo ci) {
        CameraView.View v = CameraView.view(partialTick);
        if (v != null) {
            setRotation(v.angles().yaw(), v.angles().pitch(), v.angles().roll());
            setPosition(v.pos());
        }
    }
}
