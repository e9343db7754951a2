// Stand-in for Minecraft 1.21.1: net.minecraft.client.gui.GuiGraphics; draws no pixels, records the strings it is asked to draw.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private final int width, height;
    /** Every string drawn this frame, in order, as "x,y text". */
    public final List<String> strings = new ArrayList<>();
    private int scissorDepth;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    /**
     * Draws nothing and records nothing, so filled rectangles leave no trace in the frame record.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        strings.add(x + "," + y + " " + text);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return drawString(font, text.getString(), x, y, color, shadow);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        drawString(font, s, x - font.width(s) / 2, y, color, true);
    }

    public void drawWordWrap(Font font, Component text, int x, int y, int width, int color) {
        for (String line : font.wrap(text.getString(), width)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void blit(ResourceLocation texture, int x, int y, int w, int h, float u, float v,
                     int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    /**
     * Only the nesting depth is tracked; the rectangle is ignored, so text outside it is still
     * recorded, where the game would clip it.
     */
    public void enableScissor(int x0, int y0, int x1, int y1) {
        scissorDepth++;
    }

    public void disableScissor() {
        if (scissorDepth == 0) throw new IllegalStateException("Scissor stack underflow");
        scissorDepth--;
    }

    public void renderTooltip(Font font, List<FormattedCharSequence> lines, int x, int y) {
        for (FormattedCharSequence line : lines) {
            drawString(font, "tooltip: " + FormattedCharSequence.text(line), x + 12, y - 12, 0xFFFFFFFF, true);
            y += 10;
        }
    }
}
