// Stand-in for Minecraft 1.21.1: net.minecraft.tags.DamageTypeTags, the damage-type tags used here.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public class DamageTypeTags {
    public static final TagKey<DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability");

    private static TagKey<DamageType> create(String name) {
        return new TagKey<>(ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }
}
