// Stand-in for NeoForge 21.1 / FML: net.neoforged.fml.event.IModBusEvent, marker of events posted on a mod's bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
