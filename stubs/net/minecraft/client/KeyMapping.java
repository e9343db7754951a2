// Stand-in for Minecraft 1.21.1: net.minecraft.client.KeyMapping, a key binding with queued presses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private final InputConstants.Type type;
    private final int key;
    private int clickCount;
    private boolean down;

    /**
     * Name and category are dropped here; the game's constructor keeps them and registers the
     * mapping globally.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.type = type;
        this.key = keyCode;
    }

    public boolean matches(InputConstants.Type type, int keyCode) {
        return this.type == type && this.key == keyCode;
    }

    /** A press: queues one click and holds the key down. */
    public void click() {
        clickCount++;
        down = true;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    public Component getTranslatedKeyMessage() {
        if (type == InputConstants.Type.MOUSE) return Component.literal("Button " + (key + 1));
        boolean printable = key >= 32 && key <= 96;
        return Component.literal(printable ? String.valueOf((char) key) : "key " + key);
    }
}
