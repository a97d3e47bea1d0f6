// Stand-in for net.minecraftforge.event.TickEvent: tick events with their phase.
package net.minecraftforge.event;

import net.minecraftforge.eventbus.api.Event;

public class TickEvent extends Event {

    public final Phase phase;

    protected TickEvent(Phase phase) {
        this.phase = phase;
    }

    public enum Phase {
        START,
        END
    }

    public static class ClientTickEvent extends TickEvent {

        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }

    public static class RenderTickEvent extends TickEvent {

        /**
         * Drops renderTickTime; Forge stores it in a public field.
         */
        public RenderTickEvent(Phase phase, float renderTickTime) {
            super(phase);
        }
    }
}
