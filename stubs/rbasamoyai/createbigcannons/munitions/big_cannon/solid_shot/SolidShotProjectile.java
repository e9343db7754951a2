// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.big_cannon.solid_shot.SolidShotProjectile, the solid shot in flight.
package rbasamoyai.createbigcannons.munitions.big_cannon.solid_shot;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import rbasamoyai.createbigcannons.munitions.big_cannon.AbstractBigCannonProjectile;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public class SolidShotProjectile extends AbstractBigCannonProjectile {
    public SolidShotProjectile(EntityType<? extends SolidShotProjectile> type, Level level) {
        // Flight values are fixed in this stub, while Create Big Cannons loads them from munition
        // property data.
        super(type, level, new BallisticPropertiesComponent(-0.05, 0.01, false, 1, 1, 0.1, 0.5));
    }
}
