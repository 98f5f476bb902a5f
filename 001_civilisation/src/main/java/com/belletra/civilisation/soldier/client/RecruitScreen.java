/*
 * Client screen that shows each candidate of a RecruitMenu as a card with a rank border, tier
 * label, name and stats, with a price button under each card. Clicking a button sends the
 * candidate's index to the server as the button id and closes the screen at once, so the result of
 * the hire is not shown here.
 */
package com.belletra.civilisation.soldier.client;

import com.belletra.civilisation.soldier.RecruitMenu;
import com.belletra.civilisation.soldier.SoldierStats;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class RecruitScreen extends AbstractContainerScreen<RecruitMenu> {

    public RecruitScreen(RecruitMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 380;
        this.imageHeight = 220;
    }

    @Override
    protected void init() {
        super.init();
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;

        // Boutons "Recruter" pour chaque candidat
        int cardW = 86;
        // Cards repeat every 92 pixels from x + 8. The fourth card (index 3) ends at x + 370,
        // inside the 380-wide panel.
        int gap = 6;
        for (int i = 0; i < menu.candidates.size(); i++) {
            int cx = x + 8 + i * (cardW + gap);
            // Buttons start at y + 188, which is where the 160-pixel cards drawn from y + 28 end.
            int cy = y + this.imageHeight - 32;
            int idx = i;
            SoldierStats s = menu.candidates.get(i);
            Button btn = Button.builder(Component.literal("⚔ " + s.price + "$"),
                    b -> hire(idx))
                    .pos(cx, cy).size(cardW, 22).build();
            addRenderableWidget(btn);
        }
    }

    private void hire(int idx) {
        // The button id is the candidate's list index, so index 0 hires the first card shown.
        this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, idx);
        this.onClose();
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        g.fill(x, y, x + imageWidth, y + imageHeight, 0xFF0A0F1F);
        g.fill(x, y, x + imageWidth, y + 22, 0xFF161D3A);
        g.drawString(font, "§6⚔ RECRUTEMENT MILITAIRE ⚔", x + 8, y + 7, 0xFFFFFF, false);

        int cardW = 86;
        // 220 - 60 = 160 pixels, which leaves room for the header above the cards and the 22-pixel
        // buttons below them.
        int cardH = imageHeight - 60;
        int gap = 6;
        for (int i = 0; i < menu.candidates.size(); i++) {
            int cx = x + 8 + i * (cardW + gap);
            int cy = y + 28;
            renderCard(g, cx, cy, cardW, cardH, menu.candidates.get(i));
        }
    }

    private void renderCard(GuiGraphics g, int x, int y, int w, int h, SoldierStats s) {
        // Couleur de bordure selon le rang
        int border = switch (s.rank) {
            // Rank 1 and any rank outside 1..5 fall back to the same grey border.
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

        g.drawCenteredString(font, Component.literal(s.tierLabel()), x + w / 2, y + 6, 0xFFFFFF);

        String name = s.name;
        // A name wider than w - 8 (78 pixels) loses characters from the end until the name plus
        // the ellipsis fits. It is never cut below two characters before the ellipsis is added.
        if (font.width(name) > w - 8) {
            while (font.width(name + "...") > w - 8 && name.length() > 2) name = name.substring(0, name.length() - 1);
            name = name + "...";
        }
        g.drawCenteredString(font, name, x + w / 2, y + 20, 0xE7ECFF);

        // Stats
        int sy = y + 38;
        g.drawString(font, "§c❤ §r" + (int)s.maxHealth + " HP", x + 6, sy, 0xFFFFFF, false); sy += 12;
        g.drawString(font, "§e⚔ §r" + s.attackDamage, x + 6, sy, 0xFFFFFF, false); sy += 12;
        g.drawString(font, "§b⚡ §r" + s.movementSpeed, x + 6, sy, 0xFFFFFF, false); sy += 12;
        g.drawString(font, "§7🛡 §r" + (int)s.armor, x + 6, sy, 0xFFFFFF, false); sy += 12;
    }

    @Override protected void renderLabels(GuiGraphics g, int mx, int my) {}
    @Override public boolean isPauseScreen() { return false; }
}
