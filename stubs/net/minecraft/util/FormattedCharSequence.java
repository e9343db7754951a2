// Stand-in for Minecraft 1.21.1: net.minecraft.util.FormattedCharSequence, a styled text run (kept as its plain string).
package net.minecraft.util;

public final class FormattedCharSequence {
    private final String text;

    private FormattedCharSequence(String text) { this.text = text; }

    public static FormattedCharSequence forward(String s) { return new FormattedCharSequence(s); }
    public static String text(FormattedCharSequence seq) { return seq == null ? "" : seq.text; }
}
