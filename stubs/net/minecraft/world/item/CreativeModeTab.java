// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.CreativeModeTab, a creative inventory tab (only its key matters here).
package net.minecraft.world.item;

public class CreativeModeTab {
}
