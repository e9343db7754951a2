// Stand-in for NeoForge 21.1 / FML: net.neoforged.fml.ModList, the ids of the loaded mods (the mod and the stand-in mods present).
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Map<String, ModContainer> mods() {
        return mods;
    }
}
