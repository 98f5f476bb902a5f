/*
 * Client screen for one soldier's SoldierMenu, showing health and hunger bars, the synced patrol
 * mode, framed slots and four patrol-mode buttons. Values are read from menu.soldier on every
 * frame, with fallbacks when it is null. A mode button only sends an id to the server, so the mode
 * line changes once the synced value does.
 */
package com.belletra.civilisation.soldier.client;

import com.belletra.civilisation.soldier.SoldierEntity;
import com.belletra.civilisation.soldier.SoldierMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class SoldierScreen extends AbstractContainerScreen<SoldierMenu> {

    public SoldierScreen(SoldierMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 200;
        this.imageHeight = 256;
        // Moves the player inventory label to y 168 within the 256-high panel, where renderLabels
        // draws it.
        this.inventoryLabelY = 168;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        super.init();
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        // 4 boutons mode (Aucun, Soldat, Tour, Box)
        int btnY = y + 140;
        // Mode buttons send the fixed ids 100 to 103, one per mode, in the order: none, around the
        // soldier, around the tower, territory box.
        addRenderableWidget(Button.builder(Component.literal("⏸"),
                b -> click(100))
                .pos(x + 8, btnY).size(28, 18)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal("Pas de patrouille")))
                .build());
        addRenderableWidget(Button.builder(Component.literal("◯"),
                b -> click(101))
                .pos(x + 38, btnY).size(28, 18)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal("Autour du soldat (rayon 12)")))
                .build());
        addRenderableWidget(Button.builder(Component.literal("🏰"),
                b -> click(102))
                .pos(x + 68, btnY).size(28, 18)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal("Autour de la tour du territoire")))
                .build());
        addRenderableWidget(Button.builder(Component.literal("⛶"),
                b -> click(103))
                .pos(x + 98, btnY).size(28, 18)
                .tooltip(net.minecraft.client.gui.components.Tooltip.create(Component.literal("Bbox du territoire")))
                .build());
    }

    private void click(int btnId) {
        // Without a connected game mode the click cannot be sent, so it is dropped.
        if (minecraft == null || minecraft.gameMode == null) return;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, btnId);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        // Fond
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF101428);
        // Bandeau titre
        g.fill(x + 1, y + 1, x + imageWidth - 1, y + 20, 0xFF1D2548);

        // Barres HP + Faim
        int barX = x + 8;
        int barW = imageWidth - 16;
        // With no soldier attached, the bars fall back to 0 of 20 health and 0 hunger.
        float maxHp = menu.soldier != null ? menu.soldier.getMaxHealth() : 20f;
        float curHp = menu.soldier != null ? menu.soldier.getHealth() : 0f;
        int curHg = menu.soldier != null ? menu.soldier.getHunger() : 0;
        // Dividing by at least 1 avoids a zero divisor. For example, 15 of 20 health fills 0.75 of
        // the 182-pixel inner width, which is 136 pixels.
        drawBar(g, barX, y + 24, barW, 10, curHp / Math.max(maxHp, 1f),
                0xFFEF4444, "❤ " + (int) curHp + " / " + (int) maxHp);
        drawBar(g, barX, y + 38, barW, 10, curHg / 100f,
                0xFFF5B942, "🍗 " + curHg + " / 100");

        // Mode actuel
        String modeName = menu.soldier != null ? menu.soldier.getPatrolModeSynced().name() : "?";
        g.drawString(font, "§7Patrouille actuelle : §f" + modeName,
                x + 8, y + 52, 0xFFFFFF, false);

        // Render slots — colorie les slots spéciaux
        for (int i = 0; i < menu.slots.size() && i < SoldierEntity.INV_SIZE; i++) {
            Slot s = menu.slots.get(i);
            int color = i < SoldierEntity.SLOT_MAIN ? 0xFF22D3EE :
                       (i == SoldierEntity.SLOT_MAIN ? 0xFFF5B942 : 0xFF22C55E);
            // Draws an 18-pixel frame around the 16-pixel slot, then the dark inner square over
            // it.
            g.fill(x + s.x - 1, y + s.y - 1, x + s.x + 17, y + s.y + 17, color);
            g.fill(x + s.x, y + s.y, x + s.x + 16, y + s.y + 16, 0xFF04060D);
        }

        // Label "Changer le mode" au-dessus des 4 boutons
        g.drawString(font, "§7Changer le mode :", x + 8, y + 130, 0xFFFFFF, false);
    }

    private void drawBar(GuiGraphics g, int x, int y, int w, int h, float frac, int colorFill, String label) {
        g.fill(x, y, x + w, y + h, 0xFF04060D);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF131C3A);
        int fw = (int) (Math.max(0, Math.min(1, frac)) * (w - 2));
        if (fw > 0) g.fill(x + 1, y + 1, x + 1 + fw, y + h - 1, colorFill);
        // The label sits one pixel above the bar's top and is drawn with a shadow so it stays
        // readable over the fill.
        g.drawString(font, label, x + 4, y - 1, 0xFFFFFF, true);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        // Coordinates here are relative to the panel, so 8, 8 places the title inside the header
        // band.
        g.drawString(font, this.title, 8, 8, 0x22D3EE, false);
        g.drawString(font, this.playerInventoryTitle.getString(), this.inventoryLabelX, this.inventoryLabelY, 0x8A93C1, false);
    }
}
