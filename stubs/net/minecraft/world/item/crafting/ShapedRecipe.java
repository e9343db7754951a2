// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.crafting.ShapedRecipe, a pattern crafting recipe read from JSON.
package net.minecraft.world.item.crafting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

public record ShapedRecipe(List<String> pattern, Map<Character, Ingredient> key, RecipeManager.Result result) implements Recipe<RecipeInput> {
    public static ShapedRecipe fromJson(JsonObject json) {
        Map<Character, Ingredient> key = new HashMap<>();
        json.getAsJsonObject("key").entrySet().forEach(e -> key.put(e.getKey().charAt(0), Ingredient.fromJson(e.getValue())));
        List<String> pattern = json.getAsJsonArray("pattern").asList().stream().map(e -> e.getAsString()).toList();
        // Only undefined symbols fail here; Minecraft also rejects unused key symbols, uneven rows
        // and patterns over 3x3.
        for (String row : pattern) {
            for (char c : row.toCharArray()) {
                if (c != ' ' && !key.containsKey(c)) throw new IllegalArgumentException("Pattern references symbol '" + c + "' but it's not defined in the key");
            }
        }
        return new ShapedRecipe(pattern, key, RecipeManager.Result.fromJson(json.getAsJsonObject("result")));
    }
}
