// Stand-in for Minecraft 1.21.1: net.minecraft.world.effect.MobEffects, the vanilla effects used here.
package net.minecraft.world.effect;

public class MobEffects {
    public static final MobEffect NIGHT_VISION = new MobEffect("night_vision");
}
