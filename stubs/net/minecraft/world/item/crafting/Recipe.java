// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.crafting.Recipe, a loaded recipe.
package net.minecraft.world.item.crafting;

/**
 * Empty in this stub; Minecraft's Recipe declares matches, assemble and getType.
 */
public interface Recipe<T extends RecipeInput> {
}
