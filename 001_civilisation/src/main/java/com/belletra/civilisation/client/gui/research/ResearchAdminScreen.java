/*
 * Lets an operator edit research branches and entries in the client's ResearchData instance,
 * filled from JSON when the screen opens. rebuild() recreates the bottom action buttons and, for
 * the selected branch or research, edit boxes whose responders write each change straight into the
 * model. render() draws the branch and research lists and records their row rectangles.
 * mouseClicked() uses those rectangles to change the selection and rebuild. Saving sends the whole
 * model as JSON; Reload only issues a command to the server.
 */
package com.belletra.civilisation.client.gui.research;

import com.belletra.civilisation.network.CivilisationNetwork;
import com.belletra.civilisation.research.ResearchData;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Écran CRUD pour les branches et recherches.
 * Les modifications sont appliquées localement puis envoyées au serveur via « Save tout ».
 */
public final class ResearchAdminScreen extends Screen {

    // ── Palette couleurs ──────────────────────────────────────────────────
    private static final int C_BACKDROP  = 0xCC000000;
    private static final int C_PANEL     = 0xFF1E2226;
    private static final int C_PANEL2    = 0xFF262A2E;
    private static final int C_BORDER    = 0xFF8C6A3A;
    private static final int C_ACCENT    = 0xFFC58D42;
    private static final int C_SEL       = 0xFF4A3820;   // ligne sélectionnée
    private static final int C_HOV       = 0xFF35302A;
    private static final int C_ROW_A     = 0xFF252830;
    private static final int C_ROW_B     = 0xFF1F2228;
    private static final int C_GOLD      = 0xFFF2C46D;
    private static final int C_WHITE     = 0xFFF1ECE1;
    private static final int C_DIM       = 0xFF888070;

    // ── Dimensions ────────────────────────────────────────────────────────
    private static final int W_MAX   = 580;
    private static final int H_MAX   = 340;
    private static final int LEFT_W  = 170;
    private static final int TITLE_H = 20;
    private static final int BOT_H   = 22;

    // ── État ──────────────────────────────────────────────────────────────
    private final ResearchData data = ResearchData.clientInstance();
    /**
     * The selection state; editingBranch decides both which editor rebuild shows and which list
     * highlights its row.
     */
    private String selBranchId;
    private String selResearchId;
    /**
     * Can be true while selResearchId is still set; the branch editor then takes priority.
     */
    private boolean editingBranch;   // true = on édite une branche, false = une recherche
    /**
     * Number of research entries skipped at the top of the research list; floored at 0 with no
     * upper cap.
     */
    private int scrollResearch = 0;

    // Callback de chaque EditBox vers le modèle
    private final Map<EditBox, Consumer<String>> callbacks = new IdentityHashMap<>();

    public ResearchAdminScreen(String initialJson) {
        super(Component.literal("Research Admin"));
        data.loadFromJson(initialJson);
        // Preselects the first branch so the research list has content, without opening the branch
        // editor.
        if (!data.getBranches().isEmpty()) {
            selBranchId = data.getBranches().get(0).id;
        }
    }

    /**
     * Panel size is capped and leaves a margin; e.g. a 427x240 screen gives 417x210.
     */
    private int W() { return Math.min(W_MAX, width  - 10); }
    private int H() { return Math.min(H_MAX, height - 30); }

    @Override public boolean isPauseScreen() { return false; }

    @Override
    protected void init() {
        super.init();
        rebuild();
    }

    private void rebuild() {
        // All widgets are recreated from the model, so each rebuild shows current values and drops
        // boxes for the previous selection.
        clearWidgets();
        callbacks.clear();

        int pw = W(), ph = H();
        int ox = width / 2 - pw / 2;
        int oy = height / 2 - ph / 2;

        // ── Boutons bas ───────────────────────────────────────────────────
        int by = oy + ph - BOT_H + 4;
        addBtn(ox + 4,   by, 70, 14, "§a+ Branche",  this::addBranch);
        addBtn(ox + 76,  by, 70, 14, "§c- Branche",  this::deleteSelectedBranch);
        addBtn(ox + 150, by, 70, 14, "§a+ Recherche", this::addResearch);
        addBtn(ox + 222, by, 80, 14, "§c- Recherche", this::deleteSelectedResearch);
        addBtn(ox + pw - 156, by, 70, 14, "§6Save tout", this::saveAll);
        addBtn(ox + pw - 80,  by, 76, 14, "§7Reload",   this::reload);

        // ── Panneau droit : éditeur de ligne ─────────────────────────────
        int rx = ox + LEFT_W + 8;
        int ry = oy + TITLE_H + 4;
        // The editor fills the right side past the left lists; e.g. pw=417 gives rw=231, so
        // half=113 and q=54.
        int rw = pw - LEFT_W - 16;

        if (editingBranch && selBranchId != null) {
            ResearchData.BranchMeta bm = data.getBranch(selBranchId).orElse(null);
            if (bm != null) {
                int half = (rw - 4) / 2;
                field(rx,          ry, half,     bm.id,          "Id (ne pas changer)", v -> bm.id = v);
                field(rx + half+4, ry, half,     bm.displayName, "Nom (avec § color)",  v -> bm.displayName = v);
                ry += 22;
                field(rx,          ry, half,     bm.itemIcon,    "Item icon (minecraft:book)", v -> bm.itemIcon = v);
                field(rx + half+4, ry, half,     bm.color,       "Code couleur (§b, §6...)", v -> bm.color = v);
            }
        } else if (selResearchId != null) {
            ResearchData.ResearchEntry e = data.find(selResearchId).orElse(null);
            if (e != null) {
                int half = (rw - 4) / 2;
                int q    = (rw - 12) / 4;

                // Keeps the selection on this entry when its id is retyped.
                field(rx,             ry, half, e.id,          "Id (snake_case)",    v -> { e.id = v; selResearchId = v; });
                field(rx + half + 4,  ry, half, e.displayName, "Nom affiché",        v -> e.displayName = v);
                ry += 22;

                field(rx,             ry, half, e.branch,                                "Branche",           v -> e.branch = v);
                // A null effect type is shown as CUSTOM.
                field(rx + half + 4,  ry, half, e.effectType == null ? "CUSTOM" : e.effectType.name(), "Effect (CAPTURE_SPEED, ALLY_REGEN…)", v -> e.effectType = ResearchData.EffectType.fromString(v));
                ry += 22;

                field(rx,             ry, q,    fmtDouble(e.effectValue),   "EffectValue",     v -> e.effectValue = parseDouble(v, e.effectValue));
                // Shown in whole minutes and stored in ms, e.g. "5" stores 300000. Unparseable
                // text falls back to the truncated minute count, so 90000 ms becomes 60000.
                field(rx + q + 4,     ry, q,    String.valueOf(e.durationMs / 60_000L), "Durée (min)", v -> e.durationMs = parseLong(v, e.durationMs / 60_000L) * 60_000L);
                field(rx + 2*(q+4),   ry, q,    String.valueOf(e.costUnios), "Coût Unios",     v -> e.costUnios = parseInt(v, e.costUnios));
                field(rx + 3*(q+4),   ry, q,    joinCsv(e.prerequisites),    "Prereq (id1,id2)", v -> e.prerequisites = splitCsv(v));
                ry += 22;

                field(rx,             ry, rw,   e.description, "Description", v -> e.description = v);
                ry += 22;

                field(rx,             ry, rw,   joinItems(e.costItems), "Items (mc:item:cnt,…)", v -> e.costItems = parseItems(v));
            }
        }
    }

    // ── Helpers widget ────────────────────────────────────────────────────

    private void addBtn(int x, int y, int w, int h, String label, Runnable r) {
        addRenderableWidget(Button.builder(Component.literal(label), b -> r.run())
            .bounds(x, y, w, h).build());
    }

    private void field(int x, int y, int w, String value, String tooltip, Consumer<String> onApply) {
        EditBox box = new EditBox(font, x, y, w, 14, Component.literal(tooltip == null ? "" : tooltip));
        // Set before setValue, because setValue cuts text to the box's maximum length.
        box.setMaxLength(2048);
        box.setValue(value == null ? "" : value);
        if (tooltip != null) box.setHint(Component.literal(tooltip));
        // Chaque saisie est appliquée directement au modèle
        box.setResponder(v -> onApply.accept(v));
        addRenderableWidget(box);
        callbacks.put(box, onApply);
    }

    // ── Actions ───────────────────────────────────────────────────────────

    private void addBranch() {
        // The suffix is the clock in ms modulo 100000, so it has at most five digits.
        ResearchData.BranchMeta bm = new ResearchData.BranchMeta(
            "new_branch_" + (System.currentTimeMillis() % 100000),
            "§7Nouvelle branche", "minecraft:book", "§7");
        data.addOrReplaceBranch(bm);
        selBranchId   = bm.id;
        editingBranch = true;
        rebuild();
    }

    private void deleteSelectedBranch() {
        if (selBranchId != null) {
            data.deleteBranch(selBranchId);
            // Falls back to the first remaining branch, or null if none are left, and returns to
            // research mode.
            selBranchId = data.getBranches().isEmpty() ? null : data.getBranches().get(0).id;
            editingBranch = false;
            rebuild();
        }
    }

    private void addResearch() {
        // A new entry is assigned to the selected branch, so nothing happens without one.
        if (selBranchId == null) return;
        ResearchData.ResearchEntry e = new ResearchData.ResearchEntry();
        e.id          = "new_research_" + (System.currentTimeMillis() % 100000);
        e.displayName = "Nouvelle recherche";
        e.branch      = selBranchId;
        e.effectType  = ResearchData.EffectType.CUSTOM;
        data.addOrReplace(e);
        selResearchId = e.id;
        editingBranch = false;
        rebuild();
    }

    private void deleteSelectedResearch() {
        if (selResearchId != null) {
            data.delete(selResearchId);
            // Clearing the selection empties the editor on the next rebuild.
            selResearchId = null;
            rebuild();
        }
    }

    private void saveAll() {
        // Serialises the whole model in one payload; nothing local changes.
        PacketDistributor.sendToServer(new CivilisationNetwork.ResearchAdminSavePayload(data.toJsonString()));
    }

    private void reload() {
        // Without a player there is no connection to send through, so this does nothing.
        if (Minecraft.getInstance().player != null) {
            Minecraft.getInstance().player.connection.sendCommand("civresearch admin");
        }
    }

    // ── Rendu ─────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, C_BACKDROP);

        int pw = W(), ph = H();
        int ox = width / 2 - pw / 2;
        int oy = height / 2 - ph / 2;

        // Panneau principal
        g.fill(ox, oy, ox + pw, oy + ph, C_PANEL);
        border(g, ox, oy, pw, ph, C_BORDER);

        // Titre
        g.fill(ox, oy, ox + pw, oy + TITLE_H, 0xFF2E2618);
        border(g, ox, oy, pw, TITLE_H, C_BORDER);
        g.drawCenteredString(font, "§6§l🔬 ADMIN RECHERCHES", ox + pw / 2, oy + 6, C_GOLD);

        // Panneau branches (gauche)
        int leftX = ox + 4, leftY = oy + TITLE_H + 4;
        int leftH = ph - TITLE_H - BOT_H - 8;
        // Branches get half the left column, at most 120 px; e.g. ph=210 gives leftH=160,
        // branchH=80 and 76 px for research.
        int branchH = Math.min(120, leftH / 2);
        renderBranchList(g, mx, my, leftX, leftY, LEFT_W, branchH);

        // Panneau recherches (gauche bas)
        renderResearchList(g, mx, my, leftX, leftY + branchH + 4, LEFT_W, leftH - branchH - 4);

        // Draws the widgets over the panels painted above.
        super.render(g, mx, my, pt);
    }

    /**
     * Left empty so the default background is not painted over the custom panels.
     */
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    /**
     * Rebuilt on every frame and read by mouseClicked, so clicks hit the rows from the last
     * render.
     */
    private final List<int[]>    branchClickRows  = new ArrayList<>();
    private final List<Object[]> researchClickRows = new ArrayList<>();

    private void renderBranchList(GuiGraphics g, int mx, int my, int x, int y, int w, int h) {
        branchClickRows.clear();
        g.fill(x, y, x + w, y + h, C_PANEL2);
        border(g, x, y, w, h, C_BORDER);
        g.drawString(font, "§8BRANCHES", x + 4, y + 3, C_DIM, false);
        int rh = 16, ry = y + 14;
        int i = 0;
        for (ResearchData.BranchMeta bm : data.getBranches()) {
            // No scrolling here: rows that do not fit are neither drawn nor clickable. At 80 px
            // high, four rows fit (offsets 14, 30, 46, 62).
            if (ry + rh > y + h) break;
            boolean sel = editingBranch && bm.id.equals(selBranchId);
            boolean hov = inBox(mx, my, x+1, ry, w-2, rh-1);
            int bg = sel ? C_SEL : hov ? C_HOV : (i%2==0 ? C_ROW_A : C_ROW_B);
            g.fill(x+1, ry, x+w-1, ry+rh-1, bg);
            if (sel) border(g, x+1, ry, w-2, rh-1, C_ACCENT);
            g.drawString(font, bm.color + safe(bm.displayName), x+4, ry+3, C_WHITE, false);
            // The stored index is looked up in getBranches() on click, so it relies on the list
            // order staying the same.
            branchClickRows.add(new int[]{x+1, ry, w-2, rh-1, i});
            ry += rh; i++;
        }
    }

    private void renderResearchList(GuiGraphics g, int mx, int my, int x, int y, int w, int h) {
        researchClickRows.clear();
        g.fill(x, y, x + w, y + h, C_PANEL2);
        border(g, x, y, w, h, C_BORDER);
        String title = selBranchId == null ? "RECHERCHES" : "RECH. — " + selBranchId.toUpperCase(Locale.ROOT);
        g.drawString(font, "§8" + title, x + 4, y + 3, C_DIM, false);
        if (selBranchId == null) return;
        List<ResearchData.ResearchEntry> list = data.getByBranch(selBranchId);
        int rh = 16, ry = y + 14, i = 0;
        for (ResearchData.ResearchEntry e : list) {
            // i is incremented before the comparison, so the first scrollResearch entries are
            // skipped. Stripe parity therefore starts at 1, and the first visible row with scroll
            // 0 uses C_ROW_B.
            if (i++ < scrollResearch) continue;
            if (ry + rh > y + h) break;
            boolean sel = !editingBranch && e.id.equals(selResearchId);
            boolean hov = inBox(mx, my, x+1, ry, w-2, rh-1);
            int bg = sel ? C_SEL : hov ? C_HOV : (i%2==0 ? C_ROW_A : C_ROW_B);
            g.fill(x+1, ry, x+w-1, ry+rh-1, bg);
            if (sel) border(g, x+1, ry, w-2, rh-1, C_ACCENT);
            g.drawString(font, "§f" + safe(e.displayName), x+4, ry+3, C_WHITE, false);
            // The boxed coordinates and the id are cast back in mouseClicked.
            researchClickRows.add(new Object[]{x+1, ry, w-2, rh-1, e.id});
            ry += rh;
        }
    }

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Only the left button selects rows. Branch rows are checked first, and unmatched clicks
        // go on to super so the widgets receive them.
        if (btn == 0) {
            for (int[] r : branchClickRows) {
                if (inBox(mx, my, r[0], r[1], r[2], r[3])) {
                    selBranchId = data.getBranches().get(r[4]).id;
                    // Switching branch resets the research selection and the scroll offset.
                    editingBranch = true; selResearchId = null; scrollResearch = 0;
                    rebuild(); return true;
                }
            }
            for (Object[] r : researchClickRows) {
                if (inBox(mx, my, (Integer)r[0], (Integer)r[1], (Integer)r[2], (Integer)r[3])) {
                    selResearchId = (String)r[4]; editingBranch = false;
                    rebuild(); return true;
                }
            }
        }
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Wheel up (positive dy) scrolls toward the top; fractional deltas truncate, e.g. 0.5
        // gives 0. Returns true wherever the mouse is.
        scrollResearch = Math.max(0, scrollResearch - (int) dy);
        return true;
    }

    // ── Util ──────────────────────────────────────────────────────────────

    private static void border(GuiGraphics g, int x, int y, int w, int h, int c) {
        // Four 1 px strips drawn inside the rectangle's edges.
        g.fill(x, y, x+w, y+1, c); g.fill(x, y+h-1, x+w, y+h, c);
        g.fill(x, y, x+1, y+h, c); g.fill(x+w-1, y, x+w, y+h, c);
    }

    private static boolean inBox(double mx, double my, int x, int y, int w, int h) {
        // Both edges are inclusive, so a 15 px row accepts clicks from y to y+15.
        return mx >= x && mx <= x+w && my >= y && my <= y+h;
    }

    private static String safe(String s) { return s == null ? "" : s; }

    private static String fmtDouble(double d) {
        // Whole numbers are shown without ".0", e.g. 2.0 becomes "2" while 1.5 stays "1.5".
        if (d == Math.floor(d)) return String.valueOf((long) d);
        return String.valueOf(d);
    }

    private static double parseDouble(String s, double def) {
        // Any exception, including one from null input, returns the fallback value.
        try { return Double.parseDouble(s); } catch (Exception ex) { return def; }
    }
    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s); } catch (Exception ex) { return def; }
    }
    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s); } catch (Exception ex) { return def; }
    }

    private static String joinCsv(List<String> l) {
        return l == null || l.isEmpty() ? "" : String.join(",", l);
    }

    private static List<String> splitCsv(String s) {
        List<String> out = new ArrayList<>();
        if (s == null || s.isBlank()) return out;
        // Entries are trimmed and blanks dropped, e.g. " a, ,b " gives [a, b].
        for (String p : s.split(",")) { p = p.trim(); if (!p.isEmpty()) out.add(p); }
        return out;
    }

    private static String joinItems(List<ResearchData.ItemCost> l) {
        if (l == null || l.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (ResearchData.ItemCost ic : l) {
            if (sb.length() > 0) sb.append(',');
            // Produces "namespace:item:count" pairs, e.g. "minecraft:iron_ingot:4", which
            // parseItems reads back.
            sb.append(ic.itemId).append(':').append(ic.count);
        }
        return sb.toString();
    }

    private static List<ResearchData.ItemCost> parseItems(String s) {
        List<ResearchData.ItemCost> out = new ArrayList<>();
        if (s == null || s.isBlank()) return out;
        for (String p : s.split(",")) {
            p = p.trim();
            // Splitting on the last colon keeps namespaced ids whole, e.g.
            // "minecraft:iron_ingot:4" gives id "minecraft:iron_ingot" and count 4.
            int last = p.lastIndexOf(':');
            // Skips entries with no colon or with the colon first.
            if (last <= 0) continue;
            String id = p.substring(0, last).trim();
            int c; try { c = Integer.parseInt(p.substring(last + 1).trim()); } catch (Exception ex) { continue; }
            // Entries with an empty id or a count of 0 or less are dropped, as are non-numeric
            // counts above.
            if (!id.isEmpty() && c > 0) out.add(new ResearchData.ItemCost(id, c));
        }
        return out;
    }
}
