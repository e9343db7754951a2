// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.Mob, only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean noAi;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes();
    }

    public void setNoAi(boolean n) { noAi = n; }
    /**
     * Does nothing here; vanilla sets the persistence flag that blocks despawning.
     */
    public void setPersistenceRequired() {}
    public boolean removeWhenFarAway(double distance) { return true; }

    /** Despawning needs a player's distance; a peaceful host never despawns persistent mobs. */
    public void checkDespawn() {}

    @Override
    public void aiStep() {
        // A mob without AI does not move at all, not even by gravity.
        if (!noAi) super.aiStep();
        else setOnGround(level().getBlockState(BlockPos.containing(getX(), getY() - 0.01, getZ())).blocksMotion());
    }
}
