// Stand-in for Minecraft 1.21.1: net.minecraft.world.level.material.MapColor, a block's colour on maps.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0);
    public static final MapColor FIRE = new MapColor(0xFF0000);
    public static final MapColor METAL = new MapColor(0xA7A7A7);
    public static final MapColor STONE = new MapColor(0x707070);
    public static final MapColor WOOD = new MapColor(0x8F7748);
    public static final MapColor COLOR_RED = new MapColor(0x993333);
    public static final MapColor PODZOL = new MapColor(0x815631);
    public static final MapColor TERRACOTTA_ORANGE = new MapColor(0x9F5224);

    public final int col;

    /**
     * This stub takes only the colour, while Minecraft's MapColor is also built with a numeric id
     * and keeps it in a field.
     */
    private MapColor(int col) { this.col = col; }

    /** The shaded colour as ABGR, as map textures take it. */
    public int calculateRGBColor(Brightness brightness) {
        if (this == NONE) return 0;
        int m = brightness.modifier;
        int r = (col >> 16 & 0xFF) * m / 255, g = (col >> 8 & 0xFF) * m / 255, b = (col & 0xFF) * m / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }

    public enum Brightness {
        LOW(180), NORMAL(220), HIGH(255);

        public final int modifier;

        Brightness(int modifier) { this.modifier = modifier; }
    }
}
