// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.autocannon.ammo_container.AutocannonAmmoContainerItem, an autocannon magazine holding rounds.
package rbasamoyai.createbigcannons.munitions.autocannon.ammo_container;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class AutocannonAmmoContainerItem extends Item {
    public AutocannonAmmoContainerItem(Properties properties) {
        super(properties);
    }

    /** The magazine holds rounds of one item, its id under "Ammo" and their number under "Count". */
    public static ItemStack getMainAmmoStack(ItemStack container) {
        CustomData data = container.get(DataComponents.CUSTOM_DATA);
        if (data == null) return ItemStack.EMPTY;
        CompoundTag t = data.copyTag();
        return t.getInt("Count") <= 0 ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(t.getString("Ammo"))));
    }

    public static int getTotalAmmoCount(ItemStack container) {
        CustomData data = container.get(DataComponents.CUSTOM_DATA);
        return data == null ? 0 : Math.max(0, data.copyTag().getInt("Count"));
    }

    /** Fills the magazine's main slot with the given rounds. */
    public static void setMainAmmoStack(ItemStack container, ItemStack ammo) {
        CompoundTag t = new CompoundTag();
        t.putString("Ammo", BuiltInRegistries.ITEM.getKey(ammo.getItem()).toString());
        t.putInt("Count", ammo.getCount());
        container.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
    }

    /** Removes one round from the magazine and returns it. */
    public static ItemStack takeRound(ItemStack container) {
        int count = getTotalAmmoCount(container);
        if (count <= 0) return ItemStack.EMPTY;
        ItemStack round = getMainAmmoStack(container);
        CompoundTag t = container.get(DataComponents.CUSTOM_DATA).copyTag();
        t.putInt("Count", count - 1);
        container.set(DataComponents.CUSTOM_DATA, CustomData.of(t));
        return round;
    }
}
