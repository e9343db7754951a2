// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.LivingEntity, only the members this mod calls.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Attribute, AttributeInstance> attributes = new HashMap<>();
    private final Map<MobEffect, MobEffectInstance> effects = new HashMap<>();
    private final ItemStack[] hands = {ItemStack.EMPTY, ItemStack.EMPTY};
    private final ItemStack[] armor = {ItemStack.EMPTY};
    private float health;
    protected boolean dead;
    public int deathTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        DefaultAttributes.getSupplier(type).values().forEach((a, v) -> attributes.put(a, new AttributeInstance(a, v)));
        health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH);
    }

    /**
     * Falls back to the attribute's default when the type lacks it; vanilla throws instead.
     */
    public double getAttributeValue(Attribute a) {
        AttributeInstance i = attributes.get(a);
        return i == null ? a.defaultValue() : i.getValue();
    }

    public void setHealth(float h) { health = Math.max(0, Math.min(h, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public boolean isDeadOrDying() { return health <= 0; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0; }
    /**
     * Always false here; vanilla reads the elytra gliding flag.
     */
    public boolean isFallFlying() { return false; }
    public void setYBodyRot(float r) {}
    public void setYHeadRot(float r) {}
    @Override protected double getDefaultGravity() { return 0.08; }
    protected void doPush(Entity e) {}

    /**
     * Only lowers health here; vanilla also applies armor, hurt cooldown and knockback.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) return false;
        setHealth(health - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (health <= 0) health = 1;
            return;
        }
        dead = true;
    }

    @Override
    public void tick() {
        super.tick();
        if (isDeadOrDying()) {
            if (++deathTime >= 20 && !level().isClientSide) remove(RemovalReason.KILLED);
            return;
        }
        effects.values().removeIf(e -> !e.tick());
        aiStep();
    }

    public void aiStep() {
        if (!isPassenger()) travel(Vec3.ZERO);
    }

    /** Applies gravity, air drag and ground friction to the current motion and moves by it. */
    public void travel(Vec3 input) {
        // The input is ignored here, unlike vanilla, which turns it into motion by movement speed.
        Vec3 v = getDeltaMovement();
        move(MoverType.SELF, v);
        double f = onGround() ? 0.546 : 0.91;
        setDeltaMovement(v.x * f, (v.y - getGravity()) * 0.98, v.z * f);
    }

    // ---- effects
    public boolean hasEffect(MobEffect e) { return effects.containsKey(e); }
    /**
     * Always accepts and replaces any running instance; vanilla may refuse the effect and merges
     * with a running one.
     */
    public boolean addEffect(MobEffectInstance i) { effects.put(i.getEffect(), i); return true; }
    public boolean removeEffect(MobEffect e) { return effects.remove(e) != null; }

    // ---- hands
    public ItemStack getItemInHand(InteractionHand hand) { return hands[hand.ordinal()]; }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { hands[hand.ordinal()] = stack; }
    public ItemStack getMainHandItem() { return getItemInHand(InteractionHand.MAIN_HAND); }
    public ItemStack getOffhandItem() { return getItemInHand(InteractionHand.OFF_HAND); }
    public ItemStack getItemBySlot(EquipmentSlot slot) { return armor[slot.ordinal()]; }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { armor[slot.ordinal()] = stack; }
}
