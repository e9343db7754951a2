// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile, a big-cannon shell.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public abstract class AbstractBigCannonProjectile extends AbstractCannonProjectile {
    protected AbstractBigCannonProjectile(EntityType<? extends AbstractBigCannonProjectile> type, Level level, BallisticPropertiesComponent ballistics) {
        super(type, level, ballistics);
    }

    /** Charge the shell itself adds to the propellant behind it. */
    public float addedChargePower() {
        return 0;
    }
}
