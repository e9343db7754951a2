// Stand-in for Minecraft 1.21.1: net.minecraft.ChatFormatting, the text colours the code names (the stand-in draws no colours).
package net.minecraft;

public enum ChatFormatting {
    DARK_AQUA, GOLD, GRAY, DARK_GRAY, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE
}
