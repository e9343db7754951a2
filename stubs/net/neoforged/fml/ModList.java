// Stand-in for NeoForge 21.1 / FML: net.neoforged.fml.ModList, the ids of the loaded mods (the mod and the stand-in mods present).
package net.neoforged.fml;

import java.util.LinkedHashSet;
import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> mods = new LinkedHashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.contains(modId);
    }

    public Set<String> mods() {
        return mods;
    }
}
