// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.ai.attributes.AttributeInstance, one attribute's base value on an entity.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private final Attribute attribute;
    private double base;

    public AttributeInstance(Attribute attribute, double base) {
        this.attribute = attribute;
        this.base = base;
    }

    public Attribute getAttribute() { return attribute; }
    public double getBaseValue() { return base; }
    public double getValue() { return base; }
}
