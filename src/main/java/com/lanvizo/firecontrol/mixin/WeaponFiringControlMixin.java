/*
 * Each tick, ComputerFireControl runs before WeaponFiringControl's own tick and can cancel it. The
 * interface methods read and write the shadowed private fields and call the shadowed private
 * methods.
 */
package com.lanvizo.firecontrol.mixin;

import com.happysg.radar.block.behavior.networks.WeaponFiringControl;
import com.happysg.radar.block.radar.track.RadarTrack;
import com.lanvizo.firecontrol.control.ComputerFireControl;
import com.lanvizo.firecontrol.control.FireControlAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Gives WeaponFiringControl {@code FireControlAccess}: hooks the computer
 * controller into its tick entry point and exposes the internal
 * track/binocular state, aiming, firing and the per-controller state.
 */
@Mixin(value = WeaponFiringControl.class, remap = false)
public abstract class WeaponFiringControlMixin implements FireControlAccess {
    /**
     * Shadowed fields bind to the target's private fields of the same name, and the accessors
     * below return them directly.
     */
    @Shadow private RadarTrack activetrack;
    @Shadow private boolean binoMode;
    @Shadow private BlockPos binoTargetPos;
    @Shadow @Nullable private Vec3 lastAimPoint;
    /**
     * These bodies never run, because calls go to the target's own private methods.
     */
    @Shadow private void stopFireCannon() { throw new AssertionError(); }
    @Shadow private void tryFireCannon() { throw new AssertionError(); }
    @Shadow private boolean passesSafeZone() { throw new AssertionError(); }

    /**
     * An added per-instance field that stays null until the first fc$state call.
     */
    @Unique private ComputerFireControl.State fc$state;

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void fc$tick(CallbackInfo ci) {
        // When ComputerFireControl.tick returns true, none of the original tick body runs for this
        // call.
        if (ComputerFireControl.tick((WeaponFiringControl) (Object) this, this)) ci.cancel();
    }

    @Override public @Nullable RadarTrack fc$track() { return activetrack; }
    @Override public boolean fc$binoMode() { return binoMode; }
    @Override public @Nullable BlockPos fc$binoTarget() { return binoTargetPos; }

    @Override public void fc$setAimPoint(@Nullable Vec3 aim) { this.lastAimPoint = aim; }
    @Override public boolean fc$aimCrossesSafeZone() { return passesSafeZone(); }
    /**
     * true calls tryFireCannon, and false calls stopFireCannon.
     */
    @Override public void fc$fire(boolean on) { if (on) tryFireCannon(); else stopFireCannon(); }

    @Override public ComputerFireControl.State fc$state() {
        // Lazily allocates the per-controller state.
        if (fc$state == null) fc$state = new ComputerFireControl.State();
        return fc$state;
    }
}
