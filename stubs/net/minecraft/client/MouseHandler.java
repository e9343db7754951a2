// Stand-in for Minecraft 1.21.1: net.minecraft.client.MouseHandler, mouse movement turning the local player.
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Turns the local player by the mouse deltas in pixels (the stand-in's sensitivity gives 0.15 degrees a pixel). */
    void turnPlayer(double dx, double dy) {
        // Skips the game's sensitivity scaling.
        minecraft.player.turn(dx, dy);
    }
}
