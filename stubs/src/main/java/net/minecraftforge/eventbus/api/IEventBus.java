// Stand-in for net.minecraftforge.eventbus.api.IEventBus: register handlers and post events.
package net.minecraftforge.eventbus.api;

public interface IEventBus {

    /** An object registers its instance @SubscribeEvent methods; a Class registers its static ones. */
    void register(Object target);

    /** Calls every handler whose parameter type the event is an instance of; true if the event was cancelled. */
    boolean post(Event event);
}
