/*
 * Client screen that lists up to seven soldiers from the ConfigMenu's rows. Each soldier gets a
 * bordered card with health and hunger bars, its current mode and four mode buttons. The
 * constructor sizes the panel from the row count, init places the buttons, and renderBg redraws
 * the cards every frame from the same rows list. A button press only sends a packed id to the
 * server, so the screen changes nothing locally and shows new values only once the menu's rows
 * change.
 */
package com.belletra.civilisation.soldier.client;

import com.belletra.civilisation.soldier.ConfigMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ConfigScreen extends AbstractContainerScreen<ConfigMenu> {

    /**
     * Height of one row card. With ROW_GAP the rows repeat every 48 pixels, and init and renderBg
     * must use the same step so the buttons land on their cards.
     */
    private static final int ROW_H = 44;
    private static final int ROW_GAP = 4;

    public ConfigScreen(ConfigMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 460;
        // The row count is clamped to 1..7, so an empty list still reserves one row and more than
        // seven rows are cut off. Three rows give 50 + 3 * 48 + 16 = 210 pixels.
        int n = Math.min(7, Math.max(1, menu.rows.size()));
        this.imageHeight = 50 + n * (ROW_H + ROW_GAP) + 16;
    }

    @Override
    protected void init() {
        super.init();
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        // Boutons MODE pour chaque ligne
        for (int i = 0; i < menu.rows.size() && i < 7; i++) {
            int idx = i;
            int ry = y + 40 + i * (ROW_H + ROW_GAP);
            // 4 boutons modes en bas de la ligne : NONE / Soldat / Tour / Box
            int bx = x + 240;
            // The id packs row and mode into one int as row * 10 + mode. Row 2 with mode 3 sends
            // 23, so the tens give the row and the units give the mode.
            addRenderableWidget(Button.builder(Component.literal("⏸"), b -> click(idx * 10 + 0))
                    .pos(bx, ry + 22).size(24, 16)
                    .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal("Aucune"))).build());
            addRenderableWidget(Button.builder(Component.literal("◯"), b -> click(idx * 10 + 1))
                    .pos(bx + 26, ry + 22).size(24, 16)
                    .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal("Autour soldat"))).build());
            addRenderableWidget(Button.builder(Component.literal("🏰"), b -> click(idx * 10 + 2))
                    .pos(bx + 52, ry + 22).size(24, 16)
                    .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal("Autour tour territoire"))).build());
            addRenderableWidget(Button.builder(Component.literal("⛶"), b -> click(idx * 10 + 3))
                    .pos(bx + 78, ry + 22).size(24, 16)
                    .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal("Box du territoire"))).build());
        }
    }

    private void click(int btnId) {
        // Without a connected game mode there is nothing to send the click through, so the press
        // is dropped.
        if (minecraft == null || minecraft.gameMode == null) return;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, btnId);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF0A0F1F);
        g.fill(x, y, x + imageWidth, y + 30, 0xFF161D3A);
        g.drawString(font, "§b⚙ CONFIGURATION MILITAIRES", x + 8, y + 10, 0xFFFFFF, false);
        g.drawString(font, "§7" + menu.rows.size() + " soldats actifs", x + imageWidth - 130, y + 10, 0xFFFFFF, false);

        // Uses the same 40-pixel header offset and 48-pixel step as init, so the buttons at x +
        // 240, ry + 22 fall in the lower half of each card.
        for (int i = 0; i < menu.rows.size() && i < 7; i++) {
            renderRow(g, x + 8, y + 40 + i * (ROW_H + ROW_GAP),
                    imageWidth - 16, ROW_H, menu.rows.get(i));
        }
    }

    private void renderRow(GuiGraphics g, int x, int y, int w, int h, ConfigMenu.Row r) {
        // Couleur de bordure selon le rang
        int border = switch (r.rank) {
            case 1 -> 0xFF6B7896;
            case 2 -> 0xFFFFFFFF;
            case 3 -> 0xFFF5B942;
            case 4 -> 0xFFFF9900;
            case 5 -> 0xFFEC4899;
            default -> 0xFF6B7896;
        };
        g.fill(x, y, x + w, y + h, 0xFF131C3A);
        g.fill(x, y, x + w, y + 2, border);
        g.fill(x, y + h - 2, x + w, y + h, border);
        g.fill(x, y, x + 2, y + h, border);
        g.fill(x + w - 2, y, x + w, y + h, border);
        g.drawString(font, r.name, x + 8, y + 6, 0xFFFFFF, false);

        // Barres HP + Faim
        float frac = r.maxHp > 0 ? r.hp / r.maxHp : 0;
        drawBar(g, x + 8, y + 20, 140, 8, frac, 0xFFEF4444);
        g.drawString(font, "❤ " + (int)r.hp + "/" + (int)r.maxHp, x + 12, y + 21, 0xFFFFFF, false);
        // Hunger is scaled against 100, so 50 hunger fills half the bar.
        drawBar(g, x + 8, y + 32, 140, 8, r.hunger / 100f, 0xFFF5B942);
        g.drawString(font, "🍗 " + r.hunger + "/100", x + 12, y + 33, 0xFFFFFF, false);

        // Mode actuel
        g.drawString(font, "§7Mode : §f" + r.mode, x + 160, y + 8, 0xFFFFFF, false);
        g.drawString(font, "§7Changer →", x + 160, y + 24, 0x8A93C1, false);
    }

    private void drawBar(GuiGraphics g, int x, int y, int w, int h, float frac, int color) {
        g.fill(x, y, x + w, y + h, 0xFF04060D);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF131C3A);
        // The fraction is clamped to 0..1 and spread over the inner width w - 2. With w = 140 and
        // a fraction of 0.5, the fill is 69 pixels.
        int fw = (int) (Math.max(0, Math.min(1, frac)) * (w - 2));
        if (fw > 0) g.fill(x + 1, y + 1, x + 1 + fw, y + h - 1, color);
    }

    /**
     * Left empty so the default title and inventory labels are not drawn over the custom header.
     */
    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {}
    @Override public boolean isPauseScreen() { return false; }
}
