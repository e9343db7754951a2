// Stand-in for Minecraft 1.21.1: net.minecraft.core.Registry, a simple concrete id<->value registry.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

import java.util.*;
import java.util.stream.Stream;

public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    public synchronized <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }
    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) { return registry.register(id, value); }

    public T get(ResourceLocation id) { return id == null ? null : byId.get(id); }
    public T get(ResourceKey<T> k) { return k == null ? null : byId.get(k.location()); }
    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(get(id)); }
    public ResourceLocation getKey(T value) { return byValue.get(value); }
    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }
    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byId.keySet()); }
    public Set<Map.Entry<ResourceLocation, T>> entrySet() { return Collections.unmodifiableSet(byId.entrySet()); }
    public Stream<T> stream() { return List.copyOf(byId.values()).stream(); }
    public int size() { return byId.size(); }
    @Override public Iterator<T> iterator() { return List.copyOf(byId.values()).iterator(); }
}
