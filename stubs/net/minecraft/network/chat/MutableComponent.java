// Stand-in for Minecraft 1.21.1: net.minecraft.network.chat.MutableComponent, a component that can be appended to (styles are not kept).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

public class MutableComponent implements Component {
    private final String literal, key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) { this.literal = literal; this.key = key; this.args = args; }

    /** This component's own text (translated), then its siblings'. */
    @Override public String getString() {
        StringBuilder b = new StringBuilder(contents());
        for (Component c : siblings) b.append(c.getString());
        return b.toString();
    }

    private String contents() {
        if (key == null) return literal;
        String pattern = Language.getInstance().getOrDefault(key);
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        try {
            return String.format(pattern.replace("%d", "%s"), shown);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    /**
     * Ignores the format and returns this unchanged, where Minecraft's withStyle applies it to the
     * style.
     */
    public MutableComponent withStyle(ChatFormatting format) { return this; }
    public MutableComponent append(Component c) { siblings.add(c); return this; }
    @Override public String toString() { return getString(); }
}
