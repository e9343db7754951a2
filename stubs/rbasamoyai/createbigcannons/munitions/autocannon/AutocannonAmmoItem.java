// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoItem, an autocannon round item.
package rbasamoyai.createbigcannons.munitions.autocannon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

public class AutocannonAmmoItem extends Item {
    private final EntityType<? extends AbstractCannonProjectile> projectile;

    public AutocannonAmmoItem(Properties properties, EntityType<? extends AbstractCannonProjectile> projectile) {
        super(properties);
        this.projectile = projectile;
    }

    /** The round this item fires. */
    @Nullable
    public AbstractCannonProjectile getAutocannonProjectile(ItemStack stack, Level level) {
        // The stack is ignored here, whereas in Create Big Cannons the round's stack data, such as
        // a tracer, shapes the projectile it fires.
        return projectile.create(level);
    }
}
