// Stand-in for Minecraft 1.21.1: net.minecraft.network.chat.Component, a text component (literal or translated).
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public interface Component {
    String getString();

    /**
     * Forwards the plain string and drops styles, where Minecraft reorders the styled text through
     * Language.
     */
    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString()); }

    static MutableComponent empty() { return literal(""); }
    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
}
