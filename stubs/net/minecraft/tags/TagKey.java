// Stand-in for Minecraft 1.21.1: net.minecraft.tags.TagKey, the name of a tag (compared by value).
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceLocation location) {
}
