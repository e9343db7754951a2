// Stand-in for Minecraft 1.21.1: net.minecraft.network.chat.Component, a text component (literal or translated).
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

import java.util.List;

public interface Component {
    Style getStyle();
    List<Component> getSiblings();
    /** This component's own text (translated and formatted), without siblings. */
    String getContentsString();

    default String getString() {
        StringBuilder b = new StringBuilder(getContentsString());
        for (Component c : getSiblings()) b.append(c.getString());
        return b.toString();
    }
    default MutableComponent copy() { return plainCopy().setStyle(getStyle()).appendAll(getSiblings()); }
    MutableComponent plainCopy();
    default FormattedCharSequence getVisualOrderText() { return FormattedCharSequence.forward(getString()); }

    static MutableComponent empty() { return literal(""); }
    static MutableComponent literal(String text) { return new MutableComponent(text, null, new Object[0]); }
    static MutableComponent translatable(String key) { return new MutableComponent(null, key, new Object[0]); }
    static MutableComponent translatable(String key, Object... args) { return new MutableComponent(null, key, args); }
}
