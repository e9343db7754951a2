// Stand-in for NeoForge 21.1: net.neoforged.neoforge.client.event.RenderHandEvent, posted before the first-person hand is drawn (cancellable).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class RenderHandEvent extends Event implements ICancellableEvent {
}
