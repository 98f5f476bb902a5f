/*
 * Client screen listing up to eight soldiers from a ReserveMenu. Each soldier is a one-line card
 * with tier, name and four stats, beside a button that sends the entry's index to the server and
 * closes the screen. The constructor sizes the panel from the list length. init and renderBg walk
 * the same first eight entries with the same 40-pixel step, so each button sits on its card.
 */
package com.belletra.civilisation.soldier.client;

import com.belletra.civilisation.soldier.ReserveMenu;
import com.belletra.civilisation.soldier.SoldierStats;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class ReserveScreen extends AbstractContainerScreen<ReserveMenu> {

    private static final int CARD_H = 36;
    private static final int CARD_GAP = 4;
    /**
     * Bottom margin added below the last card.
     */
    private static final int PADDING = 12;

    public ReserveScreen(ReserveMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 360;
        // Clamped to 1..8 entries, so an empty reserve still gets space for one card. Five entries
        // give 50 + 5 * 40 + 12 = 262 pixels.
        int n = Math.min(8, Math.max(1, menu.entries.size()));
        this.imageHeight = 50 + n * (CARD_H + CARD_GAP) + PADDING;
    }

    @Override
    protected void init() {
        super.init();
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        // Bouton "Sortir" pour chaque soldat
        for (int i = 0; i < menu.entries.size() && i < 8; i++) {
            int idx = i;
            int cy = y + 40 + i * (CARD_H + CARD_GAP);
            // The button is placed at x + 274, 72 wide, so it ends 6 pixels inside the card's
            // right edge. At cy + 8 and 20 high, it leaves 8 pixels above and below within the
            // 36-pixel card.
            addRenderableWidget(Button.builder(Component.literal("Sortir →"),
                    b -> spawn(idx))
                    .pos(x + imageWidth - 86, cy + 8).size(72, 20).build());
        }
    }

    private void spawn(int idx) {
        if (minecraft == null || minecraft.gameMode == null) return;
        // The id is the entry's index in the list, matching the card the button sits on.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, idx);
        onClose();
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF0A0F1F);
        g.fill(x, y, x + imageWidth, y + 30, 0xFF161D3A);
        g.drawString(font, "§6⚔ RÉSERVE — Soldats recrutés", x + 8, y + 10, 0xFFFFFF, false);
        // The count is the full list length, even when only eight cards are drawn.
        g.drawString(font, "§7" + menu.entries.size() + " en attente", x + imageWidth - 90, y + 10, 0xFFFFFF, false);

        for (int i = 0; i < menu.entries.size() && i < 8; i++) {
            int cy = y + 40 + i * (CARD_H + CARD_GAP);
            renderCard(g, x + 8, cy, imageWidth - 16, CARD_H, menu.entries.get(i));
        }
    }

    private void renderCard(GuiGraphics g, int x, int y, int w, int h, SoldierStats s) {
        // Couleur de bordure selon le rang
        int border = switch (s.rank) {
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

        g.drawString(font, Component.literal(s.tierLabel()), x + 8, y + 8, 0xFFFFFF, false);
        g.drawString(font, s.name, x + 8, y + 20, 0xE7ECFF, false);
        // Stats sit in two columns at x + 130 and x + 210. Health and armor are cut to whole
        // numbers.
        g.drawString(font, "§c❤ §r" + (int)s.maxHealth + " HP", x + 130, y + 8, 0xFFFFFF, false);
        g.drawString(font, "§e⚔ §r" + s.attackDamage, x + 130, y + 20, 0xFFFFFF, false);
        g.drawString(font, "§b⚡ §r" + s.movementSpeed, x + 210, y + 8, 0xFFFFFF, false);
        g.drawString(font, "§7🛡 §r" + (int)s.armor, x + 210, y + 20, 0xFFFFFF, false);
    }

    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {}
    @Override public boolean isPauseScreen() { return false; }
}
