package net.neoforged.neoforge.event.server;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's ServerStoppedEvent: posted last when the server stops. */
public class ServerStoppedEvent extends Event {
}
