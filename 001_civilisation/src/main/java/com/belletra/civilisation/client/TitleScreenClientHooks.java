/*
 * Replaces the vanilla title screen's menu with clickable areas that line up with a custom
 * background image. On screen init, the existing widgets are sorted by their lowercased label into
 * play, options, multiplayer and quit roles. Those widgets, plus any Realms or Mods buttons, are
 * removed. In their place, invisible buttons are laid out in four rows scaled from art-pixel
 * coordinates. On render, the background image is stretched over the whole screen. The multiplayer
 * slot connects straight to a fixed server instead of reusing the original button's action.
 */
package com.belletra.civilisation.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "civilisation", value = Dist.CLIENT)
public final class TitleScreenClientHooks {

    /**
     * Drawn after the title screen renders, so it covers the vanilla menu and the transparent
     * buttons sit on top of the art.
     */
    private static final ResourceLocation CUSTOM_BACKGROUND = ResourceLocation.fromNamespaceAndPath("civilisation", "textures/gui/title_background.png");
    private static final String SERVER_HOST = "play.game-server.example";
    /**
     * Pixel size of the background artwork; the button rectangles below are given in this
     * coordinate space and scaled to the screen.
     */
    private static final int ART_WIDTH = 1536;
    private static final int ART_HEIGHT = 1024;
    /**
     * Art-space rectangle of the first button; each later row's top edge moves down by
     * BUTTON_VERTICAL_SPACING.
     */
    private static final int BUTTON_LEFT = 375;
    private static final int BUTTON_TOP = 394;
    private static final int BUTTON_WIDTH = 783;
    private static final int BUTTON_HEIGHT = 84;
    private static final int BUTTON_VERTICAL_SPACING = 116;

    private TitleScreenClientHooks() {
    }

    @SubscribeEvent
    public static void onInitTitle(ScreenEvent.Init.Post event) {
        // Every screen's init fires this event, so only title screens are handled.
        if (!(event.getScreen() instanceof TitleScreen screen)) return;

        // Only AbstractWidget has getMessage, so other listeners are left in place.
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener listener : event.getListenersList()) {
            if (listener instanceof AbstractWidget widget) {
                widgets.add(widget);
            }
        }

        Map<String, AbstractWidget> originals = new HashMap<>();
        List<AbstractWidget> extraButtonsToRemove = new ArrayList<>();

        for (AbstractWidget widget : widgets) {
            // Labels are matched in lowercase with Locale.ROOT, so English and French captions map
            // to the same roles; checks run in order and the first match wins. If two widgets
            // match one role, the later one replaces the earlier in the map.
            String label = widget.getMessage().getString().toLowerCase(Locale.ROOT);
            if (label.contains("single") || label.contains("solo") || label.contains("jouer")) {
                originals.put("play", widget);
                continue;
            }
            if (label.contains("options")) {
                originals.put("options", widget);
                continue;
            }
            if (label.contains("quit") || label.contains("quitter")) {
                originals.put("quit", widget);
                continue;
            }
            if (label.contains("multi")) {
                originals.put("civilisation", widget);
                continue;
            }
            // These are removed but get no replacement row.
            if (label.contains("realms") || label.contains("mods")) {
                extraButtonsToRemove.add(widget);
            }
        }

        for (AbstractWidget widget : originals.values()) {
            event.removeListener(widget);
        }
        for (AbstractWidget widget : extraButtonsToRemove) {
            event.removeListener(widget);
        }

        // The index is the row in the art, from 0 at the top to 3; a role with no matching widget
        // leaves its row without a button.
        addMappedButton(event, screen, originals.get("play"), 0);
        addMappedButton(event, screen, originals.get("options"), 1);
        addCivilisationButton(event, screen, originals.get("civilisation"), 2);
        addMappedButton(event, screen, originals.get("quit"), 3);
    }

    private static void addMappedButton(ScreenEvent.Init.Post event, Screen screen, AbstractWidget original, int index) {
        // Skips both a missing widget and a non-Button, because only a Button exposes onPress to
        // delegate to.
        if (!(original instanceof Button originalButton)) {
            return;
        }

        int[] bounds = imageButtonBounds(screen, index);
        // The label is empty because the text is part of the background art; pressing runs the
        // removed original button's action.
        Button button = Button.builder(Component.empty(), b -> originalButton.onPress())
                .bounds(bounds[0], bounds[1], bounds[2], bounds[3])
                .build();
        // Alpha 0 keeps the button clickable while the art shows through.
        button.setAlpha(0.0F);
        event.addListener(button);
    }

    private static void addCivilisationButton(ScreenEvent.Init.Post event, Screen screen, AbstractWidget original, int index) {
        // Unlike the other rows, any widget works here, since its action is replaced rather than
        // delegated.
        if (original == null) {
            return;
        }

        int[] bounds = imageButtonBounds(screen, index);
        Button button = Button.builder(Component.empty(), b -> connectToCivilisationServer(screen))
                .bounds(bounds[0], bounds[1], bounds[2], bounds[3])
                .build();
        button.setAlpha(0.0F);
        event.addListener(button);
    }

    private static int[] imageButtonBounds(Screen screen, int index) {
        // Scales art coordinates to GUI size; e.g. on a 427x240 screen, row 0 gives
        // x=round(375*427/1536)=104, y=round(394*240/1024)=92, w=218, h=20, and row 1 gets
        // y=round(510*240/1024)=120.
        int x = (int) Math.round(BUTTON_LEFT * screen.width / (double) ART_WIDTH);
        int y = (int) Math.round((BUTTON_TOP + BUTTON_VERTICAL_SPACING * index) * screen.height / (double) ART_HEIGHT);
        int w = (int) Math.round(BUTTON_WIDTH * screen.width / (double) ART_WIDTH);
        int h = (int) Math.round(BUTTON_HEIGHT * screen.height / (double) ART_HEIGHT);
        return new int[]{x, y, w, h};
    }

    @SubscribeEvent
    public static void onRenderTitle(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof TitleScreen screen)) return;
        int w = screen.width;
        int h = screen.height;
        // Passing the screen size as the texture size maps the full image onto the screen,
        // stretching it whatever the file's pixel size.
        event.getGuiGraphics().blit(CUSTOM_BACKGROUND, 0, 0, 0.0F, 0.0F, w, h, w, h);
    }

    private static void connectToCivilisationServer(Screen parent) {
        Minecraft mc = Minecraft.getInstance();
        // The host string carries no port, so the parsed address uses the default one.
        ServerAddress address = ServerAddress.parseString(SERVER_HOST);
        ServerData serverData = new ServerData("Civilisation", SERVER_HOST, ServerData.Type.OTHER);
        // The title screen is passed as the parent to return to.
        ConnectScreen.startConnecting(parent, mc, address, serverData, false, null);
    }
}
