/*
 * Wraps the guidance computer's call to resolveTargetPosition inside calculateCommand. It lets the
 * original call run and then passes its result to MissileGuidance.adjust, together with the rigid
 * body taken from calculateCommand's own arguments. @Pseudo lets the mixin target a class that may
 * not be present when this mod is built.
 */
package com.lanvizo.firecontrol.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.lanvizo.firecontrol.missile.MissileGuidance;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = "com.squishy.cbcaeronauticsmissiles.content.guidance.GuidanceComputerBlockEntity", remap = false)
public abstract class GuidanceComputerBlockEntityMixin {
    @WrapOperation(
            method = "calculateCommand",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/squishy/cbcaeronauticsmissiles/content/guidance/GuidanceComputerBlockEntity;"
                            + "resolveTargetPosition(Ldev/ryanhcode/sable/sublevel/ServerSubLevel;Lnet/minecraft/nbt/CompoundTag;)"
                            + "Lorg/joml/Vector3d;"
            )
    )
    private Vector3d fc$intercept(ServerSubLevel missile, CompoundTag data, Operation<Vector3d> original,
                                  @Local(argsOnly = true) RigidBodyHandle body) {
        // The original resolution always runs first, so adjust can only reshape or pass through
        // its result.
        Vector3d target = original.call(missile, data);
        // The cast through Object is how a mixin refers to the target instance as its real type.
        return MissileGuidance.adjust((BlockEntity) (Object) this, missile, body, data, target);
    }
}
