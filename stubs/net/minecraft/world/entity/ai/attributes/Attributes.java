// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.ai.attributes.Attributes, the vanilla attributes used here.
package net.minecraft.world.entity.ai.attributes;

public class Attributes {
    public static final Attribute MAX_HEALTH = new Attribute("attribute.name.generic.max_health", 20.0);
    public static final Attribute FLYING_SPEED = new Attribute("attribute.name.generic.flying_speed", 0.4);
}
