// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.ai.attributes.AttributeInstance, one attribute's base value on an entity.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
    private double base;

    public AttributeInstance(Attribute attribute, double base) {
        this.base = base;
    }

    /**
     * Returns the base only; vanilla also applies modifiers.
     */
    public double getValue() { return base; }
}
