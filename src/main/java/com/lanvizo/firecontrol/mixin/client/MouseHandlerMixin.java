package com.lanvizo.firecontrol.mixin.client;

import com.lanvizo.firecontrol.client.CameraView;
import com.llamalad7.mixinextras.injector.WrapWithCondition;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** While the optic sight is open, mouse movement steers the sight instead of turning the player. */
@Mixin(MouseHandler.class)
public abstract class MouseHandlerMixin {

    /**
     * Only the LocalPlayer.turn call inside turnPlayer is wrapped. Returning false skips that
     * call, and the rest of turnPlayer still runs.
     */
    @WrapWithCondition(method = "turnPlayer",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;turn(DD)V"))
    private boolean fc$steerSight(LocalPlayer player, double dx, double dy) {
        // With no sight open, the vanilla turn runs unchanged.
        if (!CameraView.active()) return true;
        CameraView.turn(dx, dy);
        return false;
    }
}
