// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.crafting.RecipeManager, recipes read from data/*/recipe/*.json on the class path.
package net.minecraft.world.item.crafting;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public class RecipeManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Recipe readers by JSON "type"; outside-mod stand-ins add theirs (e.g. "create:sequenced_assembly"). */
    public static final Map<String, Function<JsonObject, Recipe<?>>> SERIALIZERS = new LinkedHashMap<>(Map.of(
            "minecraft:crafting_shaped", ShapedRecipe::fromJson,
            "minecraft:crafting_shapeless", ShapelessRecipe::fromJson));
    private Map<ResourceLocation, RecipeHolder<?>> recipes;

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) { return Optional.ofNullable(all().get(id)); }

    /**
     * Filled on the first lookup from every data folder on the class path, not on a data-pack
     * reload as in Minecraft.
     */
    private synchronized Map<ResourceLocation, RecipeHolder<?>> all() {
        if (recipes == null) {
            recipes = new LinkedHashMap<>();
            try {
                Enumeration<URL> roots = RecipeManager.class.getClassLoader().getResources("data");
                for (URL url : Collections.list(roots)) scan(url.toURI());
            } catch (Exception e) {
                LOGGER.error("Couldn't list recipe files", e);
            }
            LOGGER.info("Loaded {} recipes", recipes.size());
        }
        return recipes;
    }

    private void scan(URI uri) throws IOException {
        if (uri.getScheme().equals("jar")) {
            try (FileSystem fs = FileSystems.newFileSystem(uri, Map.of())) {
                read(fs.getPath("/data"));
            } catch (java.nio.file.FileSystemAlreadyExistsException e) {
                read(FileSystems.getFileSystem(uri).getPath("/data"));
            }
        } else {
            read(Path.of(uri));
        }
    }

    private void read(Path data) throws IOException {
        try (Stream<Path> files = Files.walk(data, 3)) {
            for (Path f : files.toList()) {
                Path rel = data.relativize(f);
                // Only files directly in data/<namespace>/recipe/ are read; Minecraft also loads
                // recipes from subfolders, with ids such as ns:sub/name.
                if (rel.getNameCount() != 3 || !rel.getName(1).toString().equals("recipe") || !f.toString().endsWith(".json")) continue;
                String file = rel.getName(2).toString();
                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(rel.getName(0).toString(), file.substring(0, file.length() - 5));
                try (InputStream in = Files.newInputStream(f)) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    String type = json.get("type").getAsString();
                    Function<JsonObject, Recipe<?>> reader = SERIALIZERS.get(type);
                    if (reader == null) throw new IllegalArgumentException("Unknown recipe serializer " + type);
                    recipes.put(id, new RecipeHolder<>(id, reader.apply(json)));
                } catch (RuntimeException e) {
                    LOGGER.error("Parsing error loading recipe {}", id, e);
                }
            }
        }
    }

    /** A recipe result: item id and count. */
    public record Result(ResourceLocation id, int count) {
        public static Result fromJson(JsonObject json) {
            return new Result(ResourceLocation.parse(json.get("id").getAsString()), json.has("count") ? json.get("count").getAsInt() : 1);
        }
    }
}
