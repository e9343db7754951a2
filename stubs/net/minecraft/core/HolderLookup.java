// Stand-in for Minecraft 1.21.1: net.minecraft.core.HolderLookup, access to registries (a marker here).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        /** The plain provider over the built-in registries. */
        Provider BUILT_IN = new Provider() {};
    }
}
