// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.item.component;

import net.minecraft.network.chat.Component;
import java.util.List;

public record ItemLore(List<Component> lines) {
}
