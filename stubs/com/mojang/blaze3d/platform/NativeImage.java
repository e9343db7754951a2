// Stand-in for Minecraft 1.21.1 (Mojang libraries): com.mojang.blaze3d.platform.NativeImage, an RGBA pixel array in memory.
package com.mojang.blaze3d.platform;

public class NativeImage {
    private final int width;
    private final int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.pixels = new int[width * height];
    }

    /**
     * Unchecked here; Minecraft throws outside the bounds.
     */
    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }
}
