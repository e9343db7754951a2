// Stand-in for Minecraft 1.21.1: net.minecraft.client.renderer.MultiBufferSource; no vertex buffers (nothing is drawn).
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
