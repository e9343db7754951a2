// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.block.state.properties.Property, a named block-state property with a fixed set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    protected Property(String name) { this.name = name; }

    public String getName() { return name; }
    public abstract Collection<T> getPossibleValues();
    public abstract String getName(T value);

    public Optional<T> getValue(String value) {
        for (T t : getPossibleValues()) if (getName(t).equals(value)) return Optional.of(t);
        return Optional.empty();
    }

    /**
     * This stub gives only the name, while Minecraft's toString also lists the value class and the
     * possible values, so error messages here are shorter.
     */
    @Override
    public String toString() { return name; }
}
