// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.autocannon.AutocannonAmmoItem, an autocannon round item.
package rbasamoyai.createbigcannons.munitions.autocannon;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import rbasamoyai.createbigcannons.munitions.AbstractCannonProjectile;

public abstract class AutocannonAmmoItem extends Item {
    protected AutocannonAmmoItem(Properties properties) {
        super(properties);
    }

    /** The round this item fires. */
    @Nullable
    public abstract AbstractCannonProjectile getAutocannonProjectile(ItemStack stack, Level level);
}
