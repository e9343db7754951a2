// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.crafting.Recipe, a loaded recipe.
package net.minecraft.world.item.crafting;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public interface Recipe<T extends RecipeInput> {
    ItemStack getResultItem(HolderLookup.Provider registries);

    /** The recipe type id, as written in its JSON ("minecraft:crafting_shaped"...). */
    String typeId();
}
