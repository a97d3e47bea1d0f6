// Stand-in for net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent: posted once on the mod bus after the mods
// are constructed.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event {

    /** Stand-in constructor for the launcher. */
    public FMLClientSetupEvent() {
    }
}
