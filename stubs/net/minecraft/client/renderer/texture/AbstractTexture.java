// Stand-in for Minecraft 1.21.1: net.minecraft.client.renderer.texture.AbstractTexture, base of registered textures.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
    public void close() {
    }
}
