// Stand-in for NeoForge 21.1: net.neoforged.neoforge.client.event.ClientTickEvent, posted on the game bus after each client tick (Post).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    public static class Post extends ClientTickEvent {
    }
}
