// Stand-in for Create: com.simibubi.create.content.processing.sequenced.SequencedAssemblyRecipe, a looped chain of processing steps read from JSON.
package com.simibubi.create.content.processing.sequenced;

import com.google.gson.JsonObject;
import java.util.List;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeManager;

public record SequencedAssemblyRecipe(Ingredient ingredient, RecipeManager.Result transitionalItem, List<Step> sequence,
                                      List<RecipeManager.Result> results, int loops) implements Recipe<RecipeInput> {
    /** One processing step (deploying, pressing...) with the items it consumes. */
    public record Step(String type, List<Ingredient> ingredients) {}

    public static SequencedAssemblyRecipe fromJson(JsonObject json) {
        List<Step> steps = json.getAsJsonArray("sequence").asList().stream().map(e -> {
            JsonObject o = e.getAsJsonObject();
            return new Step(o.get("type").getAsString(),
                    o.getAsJsonArray("ingredients").asList().stream().map(Ingredient::fromJson).toList());
        }).toList();
        List<RecipeManager.Result> results = json.getAsJsonArray("results").asList().stream()
                .map(e -> RecipeManager.Result.fromJson(e.getAsJsonObject())).toList();
        if (steps.isEmpty() || results.isEmpty()) throw new IllegalArgumentException("Sequenced assembly needs steps and results");
        return new SequencedAssemblyRecipe(Ingredient.fromJson(json.get("ingredient")),
                RecipeManager.Result.fromJson(json.getAsJsonObject("transitional_item")), steps, results,
                json.has("loops") ? json.get("loops").getAsInt() : 1);
    }
}
