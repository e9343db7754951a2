// Stand-in for Minecraft 1.21.1: net.minecraft.client.Screenshot; writes the frame's text record (no pixels) to screenshots/<name>.txt.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Screenshot {
    /**
     * The game saves the target's pixels as PNG; this writes its text lines to .txt instead.
     */
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        File dir = new File(gameDirectory, "screenshots");
        String base = name.endsWith(".png") ? name.substring(0, name.length() - 4) : name;
        File file = new File(dir, base + ".txt");
        try {
            Files.createDirectories(dir.toPath());
            Files.write(file.toPath(), target.frame);
            messages.accept(Component.literal("Saved screenshot as " + file.getName()
                + " (text record of the frame, " + target.frame.size() + " lines)"));
        } catch (IOException e) {
            messages.accept(Component.literal("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
