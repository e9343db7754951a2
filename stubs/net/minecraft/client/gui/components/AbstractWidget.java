// Stand-in for Minecraft 1.21.1: net.minecraft.client.gui.components.AbstractWidget, a rectangle with a label that takes clicks.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean active = true;
    protected int x, y, width, height;
    private Component message;
    private Tooltip tooltip;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public void setTooltip(Tooltip tooltip) {
        this.tooltip = tooltip;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public boolean isFocused() { return focused; }

    public void setFocused(boolean focused) { this.focused = focused; }

    /**
     * Unlike the game, which also requires the widget to be active and visible, this tests only
     * the rectangle.
     */
    public boolean isMouseOver(double mx, double my) {
        return mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public boolean mouseClicked(double mx, double my, int button) {
        // No click sound plays here; the game plays the button-press sound before onClick.
        if (!active || button != 0 || !isMouseOver(mx, my)) return false;
        onClick(mx, my);
        return true;
    }

    public void onClick(double mx, double my) {
    }

    public boolean keyPressed(int key, int scanCode, int modifiers) {
        return false;
    }

    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(x, y, x + width, y + height, active ? 0xFF505050 : 0xFF303030);
        renderWidget(g);
        if (tooltip != null && isMouseOver(mouseX, mouseY)) {
            g.drawString(Minecraft.getInstance().font, "tooltip: " + tooltip.message().getString(),
                mouseX + 12, mouseY - 12, 0xFFFFFFFF, true);
        }
    }

    protected void renderWidget(GuiGraphics g) {
        g.drawCenteredString(Minecraft.getInstance().font, message, x + width / 2, y + (height - 8) / 2,
            active ? 0xFFFFFFFF : 0xFFA0A0A0);
    }
}
