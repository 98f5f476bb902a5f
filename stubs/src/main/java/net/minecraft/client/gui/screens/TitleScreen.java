// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The main menu with the vanilla buttons, labelled in the client's language (English or French); pressing one only reports it. */
public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        int x = width / 2 - 100;
        int y = height / 4 + 48;
        button("Singleplayer", "Solo", x, y, 200);
        button("Multiplayer", "Multijoueur", x, y + 24, 200);
        button("Minecraft Realms", "Minecraft Realms", x, y + 48, 98);
        button("Mods", "Mods", x + 102, y + 48, 98);
        button("Options...", "Options...", x, y + 84, 98);
        button("Quit Game", "Quitter le jeu", x + 102, y + 84, 98);
    }

    private void button(String english, String french, int x, int y, int w) {
        String label = minecraft.language.startsWith("fr") ? french : english;
        addRenderableWidget(Button.builder(Component.literal(label),
                b -> standin.Console.print("client", label + ": pressed (the stand-in client opens nothing more)")).bounds(x, y, w, 20).build());
    }
}
