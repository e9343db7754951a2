// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.crafting.RecipeInput, the items a recipe is matched against.
package net.minecraft.world.item.crafting;

/**
 * Empty in this stub; Minecraft's RecipeInput declares getItem and size.
 */
public interface RecipeInput {
}
