// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.Rarity, item name colour tiers.
package net.minecraft.world.item;

/**
 * Only UNCOMMON exists in this stub; Minecraft also has COMMON, RARE and EPIC.
 */
public enum Rarity {
    UNCOMMON
}
