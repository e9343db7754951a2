// Stand-in for Minecraft 1.21.1: net.minecraft.locale.Language, en_us translations read from every assets/*/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;

public class Language {
    private static volatile Language instance;
    private final Map<String, String> entries;

    private Language(Map<String, String> entries) { this.entries = entries; }

    public static Language getInstance() {
        if (instance == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(loadAll());
            }
        }
        return instance;
    }

    public String getOrDefault(String key) { return entries.getOrDefault(key, key); }

    /** Finds every assets/<namespace>/lang/en_us.json through the class path roots that hold an "assets" folder. */
    private static Map<String, String> loadAll() {
        Map<String, String> out = new HashMap<>();
        try {
            Enumeration<URL> roots = Language.class.getClassLoader().getResources("assets");
            while (roots.hasMoreElements()) {
                URI uri = roots.nextElement().toURI();
                if ("jar".equals(uri.getScheme())) {
                    try (FileSystem fs = FileSystems.newFileSystem(uri, Map.of())) {
                        read(fs.provider().getPath(uri), out);
                    } catch (FileSystemAlreadyExistsException e) {
                        read(FileSystems.getFileSystem(uri).provider().getPath(uri), out);
                    }
                } else {
                    read(Path.of(uri), out);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read language files", e);
        }
        return out;
    }

    private static void read(Path assets, Map<String, String> out) throws IOException {
        try (Stream<Path> nss = Files.list(assets)) {
            for (Path ns : (Iterable<Path>) nss::iterator) {
                Path f = ns.resolve("lang/en_us.json");
                if (!Files.isRegularFile(f)) continue;
                try (Reader r = new InputStreamReader(Files.newInputStream(f), StandardCharsets.UTF_8)) {
                    JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                    o.entrySet().forEach(e -> out.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        }
    }
}
