// Stand-in for Minecraft 1.21.1: net.minecraft.world.damagesource.DamageSource, one instance of damage: type, direct and causing entity.
package net.minecraft.world.damagesource;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final DamageType type;
    private final Entity direct;

    /**
     * The causing entity is dropped here, unlike Minecraft, which keeps it.
     */
    public DamageSource(DamageType type, Entity direct, Entity causing) {
        this.type = type;
        this.direct = direct;
    }

    public DamageSource(DamageType type) { this(type, null, null); }

    public boolean is(TagKey<DamageType> tag) { return type.tags().contains(tag); }
    public Entity getDirectEntity() { return direct; }
    @Override public String toString() { return "DamageSource (" + type.msgId() + ")"; }
}
