// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.DyeColor, the dye colours.
package net.minecraft.world.item;

public enum DyeColor {
    RED
}
