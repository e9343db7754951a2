// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.crafting.Ingredient, the item ids (or tag) a recipe slot accepts.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.resources.ResourceLocation;

public record Ingredient(List<ResourceLocation> items, List<ResourceLocation> tags) {
    public static Ingredient fromJson(JsonElement json) {
        List<ResourceLocation> items = new ArrayList<>(), tags = new ArrayList<>();
        for (JsonElement e : json.isJsonArray() ? json.getAsJsonArray().asList() : List.of(json)) {
            JsonObject o = e.getAsJsonObject();
            // An entry with neither "item" nor "tag" adds nothing here, unlike Minecraft, which
            // rejects it.
            if (o.has("item")) items.add(ResourceLocation.parse(o.get("item").getAsString()));
            if (o.has("tag")) tags.add(ResourceLocation.parse(o.get("tag").getAsString()));
        }
        return new Ingredient(List.copyOf(items), List.copyOf(tags));
    }

}
