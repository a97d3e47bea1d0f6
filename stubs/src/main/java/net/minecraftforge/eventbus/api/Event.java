// Stand-in for net.minecraftforge.eventbus.api.Event: base of everything posted on a bus.
package net.minecraftforge.eventbus.api;

public class Event {

    public Event() {
    }
}
