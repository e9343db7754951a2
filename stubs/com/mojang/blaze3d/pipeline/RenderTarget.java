// Stand-in for Minecraft 1.21.1 (Mojang libraries): com.mojang.blaze3d.pipeline.RenderTarget; holds the last frame's text record, no pixels.
package com.mojang.blaze3d.pipeline;

import java.util.ArrayList;
import java.util.List;

public class RenderTarget {
    /** What the last frame drew: camera line, then every string GuiGraphics was asked to draw. */
    public List<String> frame = new ArrayList<>();
}
