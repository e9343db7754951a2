// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.item.ItemEntity, a dropped item stack that falls and expires.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    public static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
        setDeltaMovement(Math.random() * 0.2 - 0.1, 0.2, Math.random() * 0.2 - 0.1);
    }

    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { item = stack; }
    @Override protected double getDefaultGravity() { return 0.04; }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        Vec3 v = getDeltaMovement().add(0, -getGravity(), 0);
        move(MoverType.SELF, v);
        // A fixed ground factor is used; vanilla takes the friction of the block below, so items
        // slide further on ice.
        double f = onGround() ? 0.588 : 0.98;
        setDeltaMovement(v.x * f, v.y * 0.98, v.z * f);
        if (!level().isClientSide && ++age >= LIFETIME) discard();
    }
}
