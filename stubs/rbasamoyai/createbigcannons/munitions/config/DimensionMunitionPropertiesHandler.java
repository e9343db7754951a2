// Stand-in for Create Big Cannons: rbasamoyai.createbigcannons.munitions.config.DimensionMunitionPropertiesHandler, the per-dimension munition table.
package rbasamoyai.createbigcannons.munitions.config;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class DimensionMunitionPropertiesHandler {
    /** Dimensions with their own values (datapack-defined in CBC); the rest use the defaults. */
    public static final Map<ResourceKey<Level>, DimensionMunitionProperties> PROPERTIES = new HashMap<>();

    public static DimensionMunitionProperties getProperties(Level level) {
        return PROPERTIES.getOrDefault(level.dimension(), DimensionMunitionProperties.DEFAULT);
    }
}
