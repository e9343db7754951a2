// Stand-in for NeoForge 21.1 / FML: net.neoforged.fml.config.ModConfig, a registered config spec and its file.
package net.neoforged.fml.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public record ModConfig(ModConfigSpec spec, String fileName) {
    /**
     * NeoForge also has COMMON, CLIENT and STARTUP.
     */
    public enum Type { SERVER }
}
