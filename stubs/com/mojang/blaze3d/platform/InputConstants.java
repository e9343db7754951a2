// Stand-in for Minecraft 1.21.1 (Mojang libraries): com.mojang.blaze3d.platform.InputConstants, key types and the set of held keys.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public class InputConstants {
    /** GLFW key codes currently held (updated by Minecraft.keyPress/keyRelease). */
    static final Set<Integer> DOWN = new HashSet<>();

    public enum Type { KEYSYM, MOUSE }

    /**
     * Window ignored here; Minecraft asks GLFW about it.
     */
    public static boolean isKeyDown(long window, int key) {
        return DOWN.contains(key);
    }

    public static void set(int key, boolean down) {
        if (down) DOWN.add(key); else DOWN.remove(key);
    }
}
