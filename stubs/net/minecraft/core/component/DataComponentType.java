// Stand-in for Minecraft 1.21.1: net.minecraft.core.component.DataComponentType, the key of an item data component.
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
