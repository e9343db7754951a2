// Stand-in for Minecraft 1.21.1: net.minecraft.world.Container, a block or entity inventory of item slots.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    void setItem(int slot, ItemStack stack);
}
