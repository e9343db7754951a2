// Stand-in for Minecraft 1.21.1: net.minecraft.client.renderer.texture.OverlayTexture, only the members this mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** pack(0, 10) as in the game: no hurt/white flash overlay. */
    public static final int NO_OVERLAY = 10 << 16;
}
