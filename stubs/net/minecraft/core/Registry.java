// Stand-in for Minecraft 1.21.1: net.minecraft.core.Registry, a simple concrete id<->value registry.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.*;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        byId.put(id, value);
        // A value registered twice is kept, with getKey giving the later id; Minecraft throws on a
        // duplicate value.
        byValue.put(value, id);
        return value;
    }

    public T get(ResourceLocation id) { return id == null ? null : byId.get(id); }
    public ResourceLocation getKey(T value) { return byValue.get(value); }
    @Override public Iterator<T> iterator() { return List.copyOf(byId.values()).iterator(); }
}
