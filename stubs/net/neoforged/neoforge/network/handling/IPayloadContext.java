// Stand-in for NeoForge 21.1: net.neoforged.neoforge.network.handling.IPayloadContext, the context a payload handler runs with.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sending player on the server; the local player on the client. */
    Player player();
}
