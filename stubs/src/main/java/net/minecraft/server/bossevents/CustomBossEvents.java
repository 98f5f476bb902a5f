// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.server.bossevents;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import java.util.LinkedHashMap;
import java.util.Map;

/** The server's boss bars by id. */
public class CustomBossEvents {
    private final Map<ResourceLocation, CustomBossEvent> events = new LinkedHashMap<>();

    public CustomBossEvent get(ResourceLocation id) { return events.get(id); }
    public java.util.Collection<CustomBossEvent> getEvents() { return events.values(); }

    public CustomBossEvent create(ResourceLocation id, Component name) {
        CustomBossEvent event = new CustomBossEvent(id, name);
        events.put(id, event);
        return event;
    }

    /** Removes the bar; nobody sees it any more. */
    public void remove(CustomBossEvent event) {
        event.removeAllPlayers();
        events.remove(event.getTextId());
    }
}
