// Stand-in for Minecraft 1.21.1: net.minecraft.locale.Language, en_us translations read from every assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonParser;

import java.io.Reader;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }

    /** Reads assets/<namespace>/lang/en_us.json under every class path folder that holds an "assets" folder (the game runs from folders). */
    private Language() {
        try {
            for (URL root : Collections.list(Language.class.getClassLoader().getResources("assets"))) {
                // Skips class path roots that are not folders, so translations packed inside jars
                // are never read.
                if (!"file".equals(root.getProtocol())) continue;
                try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(Path.of(root.toURI()))) {
                    for (Path ns : namespaces) {
                        Path f = ns.resolve("lang/en_us.json");
                        if (!Files.isRegularFile(f)) continue;
                        try (Reader r = Files.newBufferedReader(f)) {
                            JsonParser.parseReader(r).getAsJsonObject().entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read language files", e);
        }
    }
}
