// Stand-in for Minecraft 1.21.1: net.minecraft.world.effect.MobEffectInstance, an active effect with duration (-1 = infinite).
package net.minecraft.world.effect;

public class MobEffectInstance {
    private final MobEffect effect;
    private int duration;

    /**
     * Only the effect and duration are kept.
     */
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
    }

    public MobEffect getEffect() { return effect; }

    /** Counts down one tick; false once the effect has run out. */
    public boolean tick() { return duration == -1 || --duration > 0; }
}
