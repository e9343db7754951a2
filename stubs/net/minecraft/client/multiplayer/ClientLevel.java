// Stand-in for Minecraft 1.21.1: net.minecraft.client.multiplayer.ClientLevel, the client's copy of the world (client-side Level storage).
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }
}
