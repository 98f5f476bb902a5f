// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import java.util.Map;

/** The integrated client: its screen and, once connected, its player (a server player of the same process). Nothing is drawn. */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public Screen screen;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    public final Font font = new Font();
    /** Stand-in: the GUI size in scaled pixels, the language of the vanilla labels ("en_us" or "fr_fr"), the renderers built at start. */
    public int width = 768;
    public int height = 512;
    public String language = "en_us";
    public Map<EntityType<?>, EntityRenderer<?>> entityRenderers = Map.of();

    public static Minecraft getInstance() { return INSTANCE; }

    /** Shows the screen (built for the GUI size and its init event posted); none without a player means the title screen. */
    public void setScreen(Screen screen) {
        if (screen == null && player == null) screen = new TitleScreen();
        this.screen = screen;
        if (screen != null) screen.init(this, width, height);
    }

    /** Stand-in host: the client plays as this player from now on (null: disconnected, back to the title screen). */
    public void setPlayer(ServerPlayer serverPlayer) {
        if (player != null && player.serverPlayer == serverPlayer) return;
        player = serverPlayer == null ? null : new LocalPlayer(serverPlayer);
        gameMode = serverPlayer == null ? null : new MultiPlayerGameMode(serverPlayer);
        setScreen(null);
    }

    /** Stand-in: one frame of the current screen, then its render event; returns what was drawn (null without a screen). */
    public GuiGraphics render() {
        if (screen == null) return null;
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, -1, -1, 0.0F);
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics));
        return graphics;
    }
}
