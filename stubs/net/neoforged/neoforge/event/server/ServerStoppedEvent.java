// Stand-in for NeoForge 21.1: net.neoforged.neoforge.event.server.ServerStoppedEvent, posted after a server has stopped.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

public class ServerStoppedEvent extends Event {
    public ServerStoppedEvent(MinecraftServer server) {
    }
}
