// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.ai.attributes.AttributeSupplier, an entity type's attribute set.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;

public class AttributeSupplier {
    private final Map<Attribute, Double> values;

    private AttributeSupplier(Map<Attribute, Double> values) { this.values = Map.copyOf(values); }

    public static Builder builder() { return new Builder(); }
    public Map<Attribute, Double> values() { return values; }

    public static class Builder {
        private final Map<Attribute, Double> values = new LinkedHashMap<>();

        public Builder add(Attribute a) { return add(a, a.defaultValue()); }
        public Builder add(Attribute a, double v) { values.put(a, v); return this; }
        public AttributeSupplier build() { return new AttributeSupplier(values); }
    }
}
