// Stand-in for Minecraft 1.21.1: net.minecraft.client.renderer.texture.DynamicTexture, a NativeImage kept in memory (upload is a no-op).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private NativeImage pixels;

    public DynamicTexture(int width, int height, boolean useCalloc) {
        this.pixels = new NativeImage(width, height, useCalloc);
    }

    public NativeImage getPixels() {
        return pixels;
    }

    /** Nothing to send to a GPU. */
    public void upload() {
    }

    @Override
    public void close() {
        // Only drops the image; the game's close also closes the NativeImage and frees the texture
        // id.
        pixels = null;
    }
}
