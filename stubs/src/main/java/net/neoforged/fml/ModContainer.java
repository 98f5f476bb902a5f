// Stand-in for the NeoForge/FML API, written for this project (the event bus itself is the real net.neoforged:bus).
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;

/** A loaded mod: its id and its event bus. */
public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() { return modId; }
    public IEventBus getEventBus() { return eventBus; }
}
