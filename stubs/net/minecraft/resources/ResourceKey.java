// Stand-in for Minecraft 1.21.1: net.minecraft.resources.ResourceKey, an id tied to the registry it belongs to.
package net.minecraft.resources;

import net.minecraft.core.Registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ResourceKey<T> {
    private static final Map<String, ResourceKey<?>> INTERNED = new ConcurrentHashMap<>();
    private final ResourceLocation registryName, location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName; this.location = location;
    }

    @SuppressWarnings("unchecked")
    private static <T> ResourceKey<T> of(ResourceLocation reg, ResourceLocation loc) {
        // Interns in a map that keeps every key forever, where Minecraft's interner holds keys
        // weakly.
        return (ResourceKey<T>) INTERNED.computeIfAbsent(reg + "/" + loc, k -> new ResourceKey<>(reg, loc));
    }
    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return of(registry.location, location);
    }
    public static <T> ResourceKey<Registry<T>> createRegistryKey(ResourceLocation name) {
        return of(ResourceLocation.withDefaultNamespace("root"), name);
    }

    public ResourceLocation location() { return location; }

    @Override public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }
}
