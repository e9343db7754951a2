// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.crafting.ShapelessRecipe, an ingredient-list crafting recipe read from JSON.
package net.minecraft.world.item.crafting;

import java.util.List;

import com.google.gson.JsonObject;

public record ShapelessRecipe(List<Ingredient> ingredients, RecipeManager.Result result) implements Recipe<RecipeInput> {
    public static ShapelessRecipe fromJson(JsonObject json) {
        List<Ingredient> ing = json.getAsJsonArray("ingredients").asList().stream().map(Ingredient::fromJson).toList();
        // Only an empty list fails; Minecraft also rejects more than nine ingredients.
        if (ing.isEmpty()) throw new IllegalArgumentException("No ingredients for shapeless recipe");
        return new ShapelessRecipe(ing, RecipeManager.Result.fromJson(json.getAsJsonObject("result")));
    }
}
