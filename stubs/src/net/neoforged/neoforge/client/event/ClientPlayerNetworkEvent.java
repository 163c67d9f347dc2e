// Stand-in for NeoForge 21.1 (host program, not rebuilt): the client's connection events.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted on the game bus when the player has joined a world. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }
}
