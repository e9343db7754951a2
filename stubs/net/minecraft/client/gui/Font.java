// Stand-in for Minecraft 1.21.1: net.minecraft.client.gui.Font; measures text with the default font's glyph widths, draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    /**
     * Widths come from a fixed ASCII table with 6 for all else, where the game reads each glyph's
     * width from the loaded font and skips formatting codes.
     */
    private static int charWidth(char c) {
        if ("!',.:;i|".indexOf(c) >= 0) return 2;
        if ("`l".indexOf(c) >= 0) return 3;
        if (" It[]".indexOf(c) >= 0) return 4;
        if ("\"()*<>fk{}".indexOf(c) >= 0) return 5;
        return 6;
    }

    public int width(String text) {
        int w = 0;
        for (int i = 0; text != null && i < text.length(); i++) w += charWidth(text.charAt(i));
        return w;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int w = 0, i = 0;
        for (; i < text.length(); i++) {
            w += charWidth(text.charAt(i));
            if (w > maxWidth) break;
        }
        return text.substring(0, i);
    }

    /** Word-wraps text into lines no wider than maxWidth (a long word is cut). */
    public List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String para : text.split("\n", -1)) {
            String line = "";
            for (String word : para.split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (width(next) <= maxWidth) { line = next; continue; }
                if (!line.isEmpty()) lines.add(line);
                line = word;
                while (width(line) > maxWidth && line.length() > 1) {
                    String cut = plainSubstrByWidth(line, maxWidth);
                    if (cut.isEmpty()) cut = line.substring(0, 1);
                    lines.add(cut);
                    line = line.substring(cut.length());
                }
            }
            lines.add(line);
        }
        return lines;
    }

    public int wordWrapHeight(Component text, int maxWidth) {
        return wrap(text.getString(), maxWidth).size() * lineHeight;
    }
}
