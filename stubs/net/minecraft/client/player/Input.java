// Stand-in for Minecraft 1.21.1: net.minecraft.client.player.Input, the movement keys read each tick.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class Input {
    public float leftImpulse, forwardImpulse;
    public boolean up, down, left, right, jumping, shiftKeyDown;

    /** Reads the movement keys, as KeyboardInput.tick does. */
    public void tick(Options o) {
        up = o.keyUp.isDown();
        down = o.keyDown.isDown();
        left = o.keyLeft.isDown();
        right = o.keyRight.isDown();
        jumping = o.keyJump.isDown();
        shiftKeyDown = o.keyShift.isDown();
        // No sneak slow-down is applied here, unlike the game's KeyboardInput, which scales both
        // impulses while sneaking.
        forwardImpulse = up == down ? 0 : up ? 1 : -1;
        leftImpulse = left == right ? 0 : left ? 1 : -1;
    }
}
