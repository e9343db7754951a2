// Stand-in for Minecraft 1.21.1: net.minecraft.world.item.CreativeModeTabs, the vanilla creative tab keys.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class CreativeModeTabs {
    public static final ResourceKey<CreativeModeTab> FUNCTIONAL_BLOCKS = key("functional_blocks");
    public static final ResourceKey<CreativeModeTab> REDSTONE_BLOCKS = key("redstone_blocks");
    public static final ResourceKey<CreativeModeTab> INGREDIENTS = key("ingredients");
    /** The tab keys, in display order: the host posts BuildCreativeModeTabContentsEvent for each. */
    public static final List<ResourceKey<CreativeModeTab>> ALL = List.of(FUNCTIONAL_BLOCKS, REDSTONE_BLOCKS, INGREDIENTS);

    private static ResourceKey<CreativeModeTab> key(String name) {
        return ResourceKey.create(Registries.CREATIVE_MODE_TAB, ResourceLocation.fromNamespaceAndPath("minecraft", name));
    }
}
