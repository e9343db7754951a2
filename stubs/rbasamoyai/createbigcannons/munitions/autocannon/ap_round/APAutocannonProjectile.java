// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.autocannon.ap_round.APAutocannonProjectile, an armour-piercing autocannon round in flight.
package rbasamoyai.createbigcannons.munitions.autocannon.ap_round;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;
import rbasamoyai.createbigcannons.munitions.config.components.BallisticPropertiesComponent;

public class APAutocannonProjectile extends AbstractCannonProjectile {
    public APAutocannonProjectile(EntityType<? extends APAutocannonProjectile> type, Level level) {
        super(type, level, new BallisticPropertiesComponent(-0.025, 0.005, false, 1, 1, 0.1, 0.5));
    }

    @Override
    protected float getEntityDamage() {
        return 10;
    }
}
