// Stand-in for Minecraft 1.21.1: net.minecraft.world.entity.EquipmentSlot, the head slot.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    /**
     * Only HEAD exists, at ordinal 0; vanilla lists the hand and other armor slots first.
     */
    HEAD
}
