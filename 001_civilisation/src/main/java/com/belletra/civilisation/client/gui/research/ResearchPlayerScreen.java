/*
 * Client screen that draws the research tree on a fixed 1700 by 1050 canvas mapped to the window
 * through panX, panY and scale, with a detail panel, a minimap, a status bar and optional admin
 * editing tools. The catalog and the team's progress arrive in a sync payload through applySync,
 * and timers are extrapolated locally from the server clock captured at that moment. Each render
 * call clears the node, header and panel click-zone lists and refills them while drawing, and
 * mouseClicked hit-tests those lists, so a click resolves against the last drawn frame. Launching
 * a research sends a start request to the server, while admin actions edit the client-side catalog
 * in place.
 */
package com.belletra.civilisation.client.gui.research;

import com.belletra.civilisation.network.CivilisationNetwork;
import com.belletra.civilisation.research.ResearchData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * ResearchPlayerScreen — arbre de recherches zoomable et deplacable,
 * panneau de detail defilant et mode admin.
 */
public final class ResearchPlayerScreen extends Screen {

    // ── Palette couleurs ──────────────────────────────────────────────────────
    private static final int C_GOLD      = 0xFFFFD700;
    /**
     * Colours are packed ARGB ints with a leading FF, so each is fully opaque. Each branch hue
     * comes as a bright tone, a dark (_D) tone and a middle (_MID) tone, and bstyle groups these
     * into a BranchStyle.
     */
    private static final int C_GOLD_D    = 0xFF7A5A00;
    private static final int C_GOLD_MID  = 0xFFC49020;
    private static final int C_RED       = 0xFFFF5555;
    private static final int C_RED_D     = 0xFF5A0000;
    private static final int C_RED_MID   = 0xFFCC2222;
    private static final int C_GREEN     = 0xFF55FF55;
    private static final int C_GREEN_D   = 0xFF004400;
    private static final int C_GREEN_MID = 0xFF22AA44;
    private static final int C_BLUE      = 0xFF55AAFF;
    private static final int C_BLUE_D    = 0xFF112244;
    private static final int C_BLUE_MID  = 0xFF3366CC;
    private static final int C_PANEL     = 0xFF1C1C1C;
    private static final int C_PHEAD     = 0xFF242424;
    private static final int C_SLOT      = 0xFF151515;
    /**
     * Also used as the fill behind progress bars and editable fields, so those read as recessed
     * against the panel grey.
     */
    private static final int C_BG        = 0xFF0A0A0A;  // fond très sombre
    private static final int C_TEXT      = 0xFFFFFFFF;
    private static final int C_DIM       = 0xFF888888;
    private static final int C_DARK      = 0xFF555555;
    private static final int C_SEP       = 0xFF2A2A2A;
    private static final int C_STONE_L   = 0xFF888888;
    private static final int C_STONE_D   = 0xFF111111;


    // ── Layout ────────────────────────────────────────────────────────────────
    private static final int HDR_H  = 36;
    /**
     * Height of the bottom status bar. Together with HDR_H it bounds the canvas band: clicks pan,
     * scrolls zoom and nodes are drawn only when y lies strictly between HDR_H and height - SB_H.
     */
    private static final int SB_H   = 22;
    /**
     * Width of the detail panel docked at the right edge. While the panel is open, clicks and
     * scrolls with x >= width - PANEL_W go to the panel instead of the tree.
     */
    private static final int PANEL_W = 270;
    /**
     * Minimap size in screen pixels. drawMinimap insets it by 3 px on each side and maps the whole
     * CW by CH canvas into the remaining 114 by 62 area.
     */
    private static final int MM_W = 120;
    private static final int MM_H = 68;
    // ── Canvas ────────────────────────────────────────────────────────────────
    private static final int CW = 1700, CH = 1050;

    /**
     * Canvas placement per research id as {x, y, size} in canvas units. Ids missing here get a
     * computed tier and branch position from layout(). adminAddNode writes new ids into this
     * static map, so added nodes keep their position after this screen instance is closed.
     */
    private static final Map<String, int[]> LAYOUT = new HashMap<>();
    /**
     * Glyph drawn on a node and in the panel header, keyed by research id; ids not present fall
     * back to a bullet at the lookup sites.
     */
    private static final Map<String, String> ICONS = new HashMap<>();
    /**
     * Keyed by EffectType.name(), since the lookups convert the enum to its name first; a null
     * effect type is looked up as CUSTOM.
     */
    private static final Map<String, String> EFFECT_ICONS = new LinkedHashMap<>();
    /**
     * Human-readable effect names with the same keys as EFFECT_ICONS. A type missing here is shown
     * by its raw enum name, because the lookup passes typeName as the default.
     */
    private static final Map<String, String> EFFECT_LABELS = new LinkedHashMap<>();

    static {
        // The three branch roots use size 32 and the branch capstones 26, other nodes 20. drawNode
        // multiplies the size by the zoom with a 12 px floor, so at scale 0.5 a root is drawn 16
        // px wide and a minor node 12 px instead of 10.
        LAYOUT.put("prod_root",  new int[]{560, 370, 32});
        LAYOUT.put("prod_1",     new int[]{440, 260, 20});
        LAYOUT.put("prod_2",     new int[]{330, 200, 20});
        LAYOUT.put("prod_3",     new int[]{440, 480, 20});
        LAYOUT.put("prod_4",     new int[]{330, 520, 20});
        LAYOUT.put("prod_5",     new int[]{210, 370, 26});
        LAYOUT.put("def_root",   new int[]{1060, 370, 32});
        LAYOUT.put("def_1",      new int[]{940,  240, 20});
        LAYOUT.put("def_2",      new int[]{840,  160, 20});
        LAYOUT.put("def_3",      new int[]{1060, 200, 20});
        LAYOUT.put("cap_1",      new int[]{1180, 240, 20});
        LAYOUT.put("cap_2",      new int[]{1300, 160, 20});
        LAYOUT.put("def_ult",    new int[]{1060, 530, 26});
        LAYOUT.put("boost_root", new int[]{820, 660, 32});
        LAYOUT.put("boost_1",    new int[]{680, 560, 20});
        LAYOUT.put("boost_2",    new int[]{960, 560, 20});
        LAYOUT.put("boost_3",    new int[]{680, 770, 20});
        LAYOUT.put("boost_4",    new int[]{960, 770, 20});
        LAYOUT.put("boost_5",    new int[]{820, 900, 26});

        // Glyphs for the built-in ids above; nodes added in admin mode get their own entry in
        // adminAddNode.
        ICONS.put("prod_root",  "⛏");
        ICONS.put("prod_1",     "⬆");
        ICONS.put("prod_2",     "◆");
        ICONS.put("prod_3",     "▦");
        ICONS.put("prod_4",     "⚯");
        ICONS.put("prod_5",     "♟");
        ICONS.put("def_root",   "⛨");
        ICONS.put("def_1",      "⚔");
        ICONS.put("def_2",      "☠");
        ICONS.put("def_3",      "✦");
        ICONS.put("cap_1",      "⚑");
        ICONS.put("cap_2",      "⌂");
        ICONS.put("def_ult",    "☸");
        ICONS.put("boost_root", "★");
        ICONS.put("boost_1",    "❖");
        ICONS.put("boost_2",    "❂");
        ICONS.put("boost_3",    "♞");
        ICONS.put("boost_4",    "♥");
        ICONS.put("boost_5",    "⚡");

        // The keys must match EffectType constant names exactly, otherwise drawEffectSlots and
        // drawAdminContent fall back to the generic glyph.
        EFFECT_ICONS.put("CAPTURE_SPEED",    "⚡");
        EFFECT_ICONS.put("CAPTURE_RESIST",   "🛡");
        EFFECT_ICONS.put("PRODUCTION_BONUS", "📈");
        EFFECT_ICONS.put("UNIOS_BONUS",      "💰");
        EFFECT_ICONS.put("DEFENSE_DAMAGE",   "⚔");
        EFFECT_ICONS.put("ALLY_REGEN",       "♥");
        EFFECT_ICONS.put("ALLY_SPEED",       "⚡");
        EFFECT_ICONS.put("FORTIFY_BONUS",    "⌂");
        EFFECT_ICONS.put("DIPLOMACY_BONUS",  "≈");
        EFFECT_ICONS.put("QUEST_REWARD",     "★");
        EFFECT_ICONS.put("CUSTOM",           "❖");

        // Labels shown in the effect slot; trunc shortens them in the admin view where the cycle
        // button takes part of the row.
        EFFECT_LABELS.put("CAPTURE_SPEED",    "Vitesse capture alliee");
        EFFECT_LABELS.put("CAPTURE_RESIST",   "Resistance capture ennemie");
        EFFECT_LABELS.put("PRODUCTION_BONUS", "Bonus production items");
        EFFECT_LABELS.put("UNIOS_BONUS",      "Bonus production Unios");
        EFFECT_LABELS.put("DEFENSE_DAMAGE",   "Niveau effets defensifs");
        EFFECT_LABELS.put("ALLY_REGEN",       "Regen amplificateur");
        EFFECT_LABELS.put("ALLY_SPEED",       "Haste allies");
        EFFECT_LABELS.put("FORTIFY_BONUS",    "Resistance structures");
        EFFECT_LABELS.put("DIPLOMACY_BONUS",  "Bonus alliances");
        EFFECT_LABELS.put("QUEST_REWARD",     "Bonus recompenses quetes");
        EFFECT_LABELS.put("CUSTOM",           "Effet personnalise");
    }

    // ── State ─────────────────────────────────────────────────────────────────
    private final ResearchData       data    = ResearchData.clientInstance();
    /**
     * Ids of completed researches. applySync replaces the whole set, its size is the PTS figure in
     * the header, and a prerequisite counts as met only when its id is in here.
     */
    private final Set<String>        doneIds = new LinkedHashSet<>();
    /**
     * Null is shown as "Aucune" in the status bar.
     */
    private String teamName;
    /**
     * Team balance; canStart refuses any entry whose costUnios is larger than this value.
     */
    private long   unios;
    /**
     * Id of the research currently running, or null. While it is non-null canLaunch refuses every
     * entry, so the team never gets a second research started from this screen.
     */
    private String activeId;
    /**
     * activeEndsAt is a server timestamp. serverNowAtSync and syncedAtMs are the server and local
     * clocks captured at the same sync, and serverNow() adds the local time elapsed since then to
     * estimate the current server time.
     */
    private long   activeEndsAt, syncedAtMs, serverNowAtSync;

    /**
     * The panel is drawn only while both selectedId is non-null and panelOpen is true; closing the
     * panel keeps the selection, so the node keeps its blinking outline.
     */
    private String  selectedId;
    private boolean panelOpen;
    /**
     * Either "all" or a branch id taken from a header "filter:" action; visible() compares it
     * against each entry's branch.
     */
    private String  filterBranch = "all";
    private boolean adminMode    = false;
    /**
     * Screen position = pan + canvas position × scale, as computed by sx and sy. Zoom and fitView
     * keep scale between 0.18 and 2.6.
     */
    private double  panX, panY, scale = 1.0;
    /**
     * Set by a left press inside the canvas band and cleared on any release, so dragging pans only
     * when the press started outside every click zone.
     */
    private boolean isPanning;
    /**
     * Pixels the panel content is scrolled down. Scrolling only clamps it at 0; drawPanel clamps
     * the upper bound once the content height is known.
     */
    private int     panelScroll  = 0;

    // Zones cliquables : {x, y, w, h, nodeHash}
    private final List<int[]>    nodeZones = new ArrayList<>();
    // Zones header : {x, y, w, h, actionString}
    private final List<Object[]> hdrZones  = new ArrayList<>();
    // Zones panel : {x, y, w, h, actionString, nodeId}
    private final List<Object[]> pnlZones  = new ArrayList<>();

    /**
     * Created in init, so it is null for anything that runs earlier; every use checks for null.
     */
    private EditBox searchBox;
    private final Map<String, String> adminEdits = new LinkedHashMap<>();

    // ─────────────────────────────────────────────────────────────────────────
    public ResearchPlayerScreen(CivilisationNetwork.ResearchPlayerSyncPayload initial) {
        // The title component is not drawn by this screen, since render paints its own header
        // instead of calling renderBackground or drawing the title.
        super(Component.literal("Territory War - Recherches"));
        // Runs before init. nodeIdByHash is a field initializer, so it already exists here even
        // though it is declared further down the class.
        applySync(initial);
    }

    /**
     * Takes a full server snapshot and can be called again while the screen is open. Catalog,
     * balance, running research and completed set are overwritten rather than merged.
     */
    public void applySync(CivilisationNetwork.ResearchPlayerSyncPayload p) {
        data.loadFromJson(p.jsonCatalog());
        teamName       = p.teamName();
        unios          = p.unios();
        activeId       = p.activeId();
        activeEndsAt   = p.activeEndsAt();
        // Both clocks are captured together here, which is what lets serverNow() turn elapsed
        // local time into server time without another sync.
        serverNowAtSync = p.serverNow();
        syncedAtMs     = System.currentTimeMillis();
        // Clearing first makes the new set authoritative, so ids missing from the payload stop
        // counting as done, including ones cleared locally by the admin reset.
        doneIds.clear();
        doneIds.addAll(p.doneIds());
        // Entries new in this catalog become clickable at once, without waiting for init.
        for (ResearchData.ResearchEntry e : allEntries()) nodeIdByHash.put(e.id.hashCode(), e.id);
    }

    /**
     * Returning false keeps the game running behind the screen instead of pausing it in single
     * player.
     */
    @Override public boolean isPauseScreen() { return false; }

    // Pas de fond par defaut, tout est dessine manuellement dans render
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    // ─────────────────────────────────────────────────────────────────────────
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Zones are rebuilt from scratch during drawing, so mouseClicked always tests the geometry
        // of the last frame, including scroll and zoom.
        nodeZones.clear();
        hdrZones.clear();
        pnlZones.clear();

        // Fills paint over earlier fills, so the order matters: the grid first, then links under
        // nodes, then the header, status bar, toolbar and panel over the tree.
        drawBackdrop(g);
        drawConnections(g);
        drawNodes(g, mx, my);
        drawBranchLabels(g);

        // Drawn after the tree so the stat boxes stay readable over nodes that are panned
        // underneath them.
        drawBranchStats(g);

        // Drawn before the header and status bar so those bars cover it if the window is very
        // short.
        drawMinimap(g);
        drawHeader(g, mx, my);
        drawStatusBar(g);
        if (adminMode) drawAdminToolbar(g, mx, my);
        // The panel is drawn after the toolbar and registers its buttons after the toolbar buttons
        // in pnlZones.
        if (panelOpen && selectedId != null) drawPanel(g, mx, my);

        // super.render draws the registered widgets, so the search box ends up above everything
        // painted by hand.
        super.render(g, mx, my, pt);
    }

    // ── Stats branches (panneau gauche) ───────────────────────────────────────

    private void drawBranchStats(GuiGraphics g) {

        // On windows narrower than 700 px the boxes would overlap the open panel, so they are
        // skipped while it is shown.
        if (panelOpen && width < 700) return;

        // Boxes start 8 px below the header and are stacked 25 px apart.
        int y = HDR_H + 8;

        // Only these three branch ids get a stat box; any other branch in the catalog is not
        // summarised here.
        for (String br : new String[]{"prod", "def", "boost"}) {


            List<ResearchData.ResearchEntry> list =
                    data.getByBranch(br);

            // A branch with no entries in the catalog gets no box, so the remaining boxes move up.
            if (list.isEmpty()) continue;

            int done =
                    (int) list.stream()
                            .filter(e -> doneIds.contains(e.id))
                            .count();

            int tot = list.size();

            // Integer percentage rounded down: 3 done out of 7 gives 300 / 7 = 42.
            int pct = tot == 0 ? 0 : done * 100 / tot;

            BranchStyle bs = bstyle(br);

            // Box size in pixels, independent of zoom.
            int bw = 152;
            int bh = 22;

            g.fill(8, y, 8 + bw, y + bh, C_PANEL);

            mcBorder(g, 8, y, bw, bh,
                    0xFF666666,
                    C_STONE_D);

            // nom branche
            g.drawString(
                    font,
                    bs.name.toUpperCase(Locale.ROOT),
                    15,
                    y + 4,
                    bs.col,
                    false
            );

            // score
            g.drawString(
                    font,
                    done + "/" + tot,
                    8 + bw - 28,
                    y + 4,
                    C_TEXT,
                    false
            );

            // barre
            g.fill(15, y + 15, 8 + bw - 7, y + 20, C_BG);

            // Border for the progress track, one pixel outside the filled area.
            mcBorder(g, 14, y + 14, bw - 14, 7,
                    0xFF333333,
                    C_DARK);

            // The fill spans (bw - 16) × pct / 100 px: with pct 42 that is 136 × 42 / 100 = 57 px.
            g.fill(
                    15,
                    y + 15,
                    15 + (bw - 16) * pct / 100,
                    y + 20,
                    bs.col
            );

            // Next box starts 3 px below this one.
            y += bh + 3;
        }
    }

    // ── Fond ──────────────────────────────────────────────────────────────────
    private void drawBackdrop(GuiGraphics g) {
        // Fond très sombre
        g.fill(0, 0, width, height, C_BG);
        // Grille subtile
        for (int x = 15; x < width; x += 16)
            g.fill(x, HDR_H, x + 1, height - SB_H, 0x22000000);
        // Grid lines are confined to the band between header and status bar, every 16 px, at low
        // alpha so they only darken the backdrop slightly.
        for (int y = HDR_H + 15; y < height - SB_H; y += 16)
            g.fill(0, y, width, y + 1, 0x22000000);
    }

    // ── Header ─────────────────────────────────────────────────────────────────
    private void drawHeader(GuiGraphics g, int mx, int my) {
        // Fond header sombre
        g.fill(0, 0, width, HDR_H, 0xFF1A1A1A);
        // Liseré bas du header
        g.fill(0, HDR_H - 2, width, HDR_H, 0xFF333333);
        // Liseré haut
        g.fill(0, 0, width, 2, C_DARK);
        // Stries subtiles
        for (int x = 3; x < width; x += 4)
            g.fill(x, 0, x + 1, HDR_H, 0x0D000000);

        // x is a running cursor; each hdrBtn returns the x for the next button.
        int x = 8;
        // Boutons filtres
        x = hdrBtn(g, mx, my, x, 9, 36, 17, "TOUT",    "filter:all",   "all".equals(filterBranch),    C_GREEN, C_GREEN_D,  0xFF44AA44);
        x = hdrBtn(g, mx, my, x, 9, 22, 17, "⛏",      "filter:prod",  "prod".equals(filterBranch),   C_GOLD,  C_GOLD_D,   C_GOLD_MID);
        x = hdrBtn(g, mx, my, x, 9, 22, 17, "⛨",      "filter:def",   "def".equals(filterBranch),    C_RED,   C_RED_D,    C_RED_MID);
        x = hdrBtn(g, mx, my, x, 9, 22, 17, "✦",      "filter:boost", "boost".equals(filterBranch),  C_GREEN, C_GREEN_D,  C_GREEN_MID);
        // Extra 4 px gap between the filter group and the title.
        x += 4;

        // Titre centré-gauche
        int titleRight = width - 260;
        // The title is skipped when fewer than 95 px remain before the right-hand block, which
        // starts 260 px from the right edge.
        if (x + 95 < titleRight) {
            shadow(g, "TERRITORY", x + 6, 13, C_TEXT);
            shadow(g, " WAR",   x + 6 + font.width("TERRITORY"), 13, C_GOLD);
        }

        // Score + boutons droite
        int r = width - 134;
        // PTS is the number of completed researches, not a weighted score.
        int pts = doneIds.size();
        g.drawString(font, "PTS", r, 14, C_DIM, false);
        shadow(g, String.valueOf(pts), r + 22, 12, C_TEXT);

        // Mode JOUEUR
        hdrBtn(g, mx, my, r + 36, 9, 50, 17, "JOUEUR",   "mode:player", !adminMode, C_GREEN, C_GREEN_D, 0xFF44AA44);
        // Mode ADMIN
        hdrBtn(g, mx, my, r + 89, 9, 36, 17, "⚙ ADMIN",  "mode:admin",  adminMode,  C_GOLD,  C_GOLD_D,  C_GOLD_MID);

        // Search
        if (searchBox != null) {
            // Repositioned every frame so the box follows the right edge after a resize. It sits
            // left of the score, so it never covers the JOUEUR and ADMIN buttons.
            searchBox.setX(width - 258);
            // The box is reset to a fixed position each frame so it tracks width changes.
            searchBox.setY(11);
        }
    }

    /**
     * Draws a toggle button, records its header zone and returns the x where the next button goes,
     * 3 px to the right.
     */
    private int hdrBtn(GuiGraphics g, int mx, int my, int x, int y, int w, int h,
                       String lbl, String action, boolean on, int col, int dark, int light) {
        boolean hov = inR(mx, my, x, y, w, h);
        // An active button uses its colour darkened to 45 %, an inactive one flat grey.
        int bg = on ? dk(col, 0.45f) : 0xFF444444;
        // Hover lightens the background by 15 %, computed with br.
        if (hov) bg = br(bg, 0.15f);
        g.fill(x, y, x + w, y + h, bg);
        mcBorder(g, x, y, w, h, on ? light : 0xFF999999, on ? dark : 0xFF222222);
        g.drawCenteredString(font, lbl, x + w / 2, y + 4, on ? col : 0xFFCCCCCC);
        // The zone matches the drawn rectangle; inR includes both edges, so the clickable area is
        // one pixel wider and taller.
        hdrZones.add(new Object[]{x, y, w, h, action});
        return x + w + 3;
    }

    // ── Connexions ────────────────────────────────────────────────────────────
    private void drawConnections(GuiGraphics g) {
        // Each prerequisite of each entry yields one elbow link running from the prerequisite node
        // to the dependent node.
        for (ResearchData.ResearchEntry e : allEntries()) {
            // The filter checks the dependent's branch, so a link from a prerequisite in another
            // branch is still drawn when the dependent is visible.
            if (!visible(e.branch)) continue;
            int[] tl = layout(e.id);
            if (tl == null) continue;
            for (String pid : e.prerequisites) {
                int[] fl = layout(pid);
                // A prerequisite id with no layout, and so no catalog entry, produces no link.
                if (fl == null) continue;
                int x1 = sx(fl[0]), y1 = sy(fl[1]);
                int x2 = sx(tl[0]), y2 = sy(tl[1]);
                // Cheap cull on screen coordinates before any drawing.
                if (offscreen(x1, y1, x2, y2)) continue;
                // A link is lit as soon as the prerequisite is done, whether or not the dependent
                // has been researched.
                boolean active = doneIds.contains(pid);
                BranchStyle bs = bstyle(e.branch);
                int col = active ? bs.mid : 0xFF2A2A2A;
                // Lit links scale with zoom: scale 0.5 gives 1 px, scale 2 gives 6 px; dim links
                // stay 1 px.
                int th  = active ? Math.max(1, (int)(3 * scale)) : 1;
                // Links turn at the horizontal midpoint: horizontal out of the source, vertical at
                // midX, horizontal into the target.
                int midX = (x1 + x2) / 2;
                if (active) {
                    line(g, x1, y1, midX, y1,  th, col);   // horizontal depuis source
                    line(g, midX, y1, midX, y2, th, col);  // vertical
                    line(g, midX, y2, x2, y2,  th, col);   // horizontal vers cible
                    // Petit carré au point de jonction
                    int jd = Math.max(3, (int)(5*scale));
                    // jd / 2 uses integer division, so for an odd jd the square ends up one pixel
                    // smaller than jd.
                    g.fill(midX-jd/2, y1-jd/2, midX+jd/2, y1+jd/2, col);
                } else {
                    // Pointillés gris
                    dashedL(g, x1, y1, midX, y2, x2, col);
                }
            }
        }
    }

    /**
     * Dashes and gaps have the same length s = max(5, 8 × scale): at scale 1 that is 8 px on, 8 px
     * off. The three runs follow the same elbow route as the solid link.
     */
    private void dashedL(GuiGraphics g, int x1, int y1, int mx, int y2, int x2, int col) {
        int s = Math.max(5, (int)(8*scale));
        // Horizontal 1
        for (int x=Math.min(x1,mx); x<Math.max(x1,mx); x+=s*2)
            g.fill(x, y1-1, Math.min(x+s,Math.max(x1,mx)), y1+1, col);
        // Vertical
        for (int y=Math.min(y1,y2); y<Math.max(y1,y2); y+=s*2)
            g.fill(mx-1, y, mx+1, Math.min(y+s,Math.max(y1,y2)), col);
        // Horizontal 2
        for (int x=Math.min(mx,x2); x<Math.max(mx,x2); x+=s*2)
            g.fill(x, y2-1, Math.min(x+s,Math.max(mx,x2)), y2+1, col);
    }

    // ── Noeuds ────────────────────────────────────────────────────────────────
    private void drawNodes(GuiGraphics g, int mx, int my) {
        // The query is trimmed and lowercased once per frame; an empty query matches every node.
        String q = searchBox == null ? "" : searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        for (ResearchData.ResearchEntry e : allEntries()) {
            int[] l = layout(e.id);
            // The branch filter hides nodes outright, while a failed search only fades them.
            if (l == null || !visible(e.branch)) continue;
            // Case-insensitive substring match against either the display name or the id.
            boolean match = q.isEmpty()
                    || e.displayName.toLowerCase(Locale.ROOT).contains(q)
                    || e.id.toLowerCase(Locale.ROOT).contains(q);
            // l[2] is the node size in canvas units, scaled in drawNode.
            drawNode(g, e, l[0], l[1], l[2], mx, my, match);
        }
    }

    private void drawNode(GuiGraphics g, ResearchData.ResearchEntry e,
                          int wx, int wy, int wsz, int mx, int my, boolean vis) {
        // Screen centre of the node.
        int cx = sx(wx), cy = sy(wy);
        // Example: size 20 at scale 1.3 gives round(26) = 26 px; at scale 0.4 it gives 8, raised
        // to the 12 px floor.
        int sz = Math.max(12, (int)Math.round(wsz * scale));
        // Top-left corner, so the node is centred on its layout point.
        int nx = cx - sz / 2, ny = cy - sz / 2;
        // Nodes entirely outside the canvas band are skipped, which also keeps them out of
        // nodeZones and so not clickable.
        if (nx + sz < 0 || nx > width || ny + sz < HDR_H || ny > height - SB_H) return;

        boolean done = doneIds.contains(e.id);
        boolean inRes = e.id.equals(activeId);
        // Availability ignores whether the research is already done or running; those cases are
        // checked before avail wherever colours are chosen.
        boolean avail = canStart(e);
        boolean sel  = e.id.equals(selectedId);
        // Hover uses a 4 px margin around the node, the same rectangle later stored as the click
        // zone.
        boolean hov  = inR(mx, my, nx - 4, ny - 4, sz + 8, sz + 8);
        BranchStyle bs = bstyle(e.branch);
        // Faded nodes get alpha 0x44; wa swaps this alpha into each branch colour.
        int alpha = vis ? 0xFF000000 : 0x44000000;

        // ── Cadre décoratif externe ────────────────────────────────────
        int ringCol = done ? wa(bs.col, alpha) : inRes ? wa(C_BLUE, alpha) : avail ? wa(bs.mid, alpha) : 0x221A1A1A;
        // Ring thickness follows zoom with a 2 px floor.
        int rp = Math.max(2, (int)(2.5 * scale));  // padding cadre
        // 4 lignes du cadre décoratif
        g.fill(nx - rp - 1, ny - rp - 1, nx + sz + rp + 1, ny - rp - 1 + rp, ringCol); // haut
        g.fill(nx - rp - 1, ny + sz + rp + 1 - rp, nx + sz + rp + 1, ny + sz + rp + 1, ringCol); // bas
        g.fill(nx - rp - 1, ny - rp - 1, nx - rp - 1 + rp, ny + sz + rp + 1, ringCol); // gauche
        g.fill(nx + sz + rp + 1 - rp, ny - rp - 1, nx + sz + rp + 1, ny + sz + rp + 1, ringCol); // droite

        // ── Fond 3D ────────────────────────────────────────────────────
        int bg = done ? wa(bs.bgU, alpha) : avail ? wa(bs.bgP, alpha) : wa(0xFF1A1A1A, alpha);
        // Hover brightens by 18 % before the light and dark quarters are derived, so they brighten
        // too.
        if (hov) bg = br(bg, 0.18f);
        int bgLight = br(bg, 0.35f);
        int bgDark  = dk(bg, 0.65f);

        g.fill(nx, ny, nx + sz, ny + sz, bg);
        // Quarts clair / sombre pour effet 3D
        g.fill(nx, ny, nx + sz / 2, ny + sz / 2, bgLight);
        g.fill(nx + sz / 2, ny + sz / 2, nx + sz, ny + sz, bgDark);

        // Grille subtile
        for (int py = ny + 7; py < ny + sz - 2; py += 8)
            g.fill(nx + 2, py, nx + sz - 2, py + 1, 0x19000000);
        for (int px = nx + 7; px < nx + sz - 2; px += 8)
            g.fill(px, ny + 2, px + 1, ny + sz - 2, 0x19000000);

        // Reflet haut gauche
        g.fill(nx, ny, nx + sz / 3, ny + 2, 0x22FFFFFF);
        g.fill(nx, ny, nx + 2, ny + sz / 3, 0x22FFFFFF);

        // ── Bordure principale ─────────────────────────────────────────
        int bord = done ? wa(bs.col, alpha) : avail ? wa(bs.mid, alpha) : wa(0xFF444444, alpha);
        // Bevel border: the bright colour on top and left, half of it on bottom and right.
        mcBorder(g, nx, ny, sz, sz, bord, dk(bord, 0.5f));

        // ── Sélection clignotante ──────────────────────────────────────
        if (sel) {
            // Alternates between two purples every 500 ms using the wall clock, without any
            // per-screen timer state.
            long t = System.currentTimeMillis() / 500L;
            outline(g, nx - 3, ny - 3, sz + 6, sz + 6, t % 2 == 0 ? 0xFF9966FF : 0xFFCC99FF);
        }
        // En cours: pulse bleue
        if (inRes) {
            // The blue pulse is drawn on every other 350 ms period, so it blinks on and off.
            long t = System.currentTimeMillis() / 350L;
            if (t % 2 == 0) outline(g, nx - 2, ny - 2, sz + 4, sz + 4, C_BLUE);
        }

        // ── Icône ──────────────────────────────────────────────────────
        if (sz >= 12) {
            String ic = ICONS.getOrDefault(e.id, "•");
            // Bigger nodes lift the glyph higher so the points text fits underneath.
            int iy = sz >= 18 ? ny + sz / 2 - 8 : ny + sz / 2 - 4;
            shadow(g, ic, cx, iy, vis ? 0xFFFFFFFF : 0x44FFFFFF);
        }

        // ── Points ─────────────────────────────────────────────────────
        if (sz >= 18) {
            // Points are binary here: "5/5" when done, "0/5" otherwise.
            String pts = (done ? "5" : "0") + "/5";
            // 0x44444444 is a faint grey for nodes that cannot be started.
            int pc = done ? wa(bs.col, alpha) : avail ? wa(bs.mid, alpha) : 0x44444444;
            g.drawCenteredString(font, pts, cx, ny + sz - 8, pc);
        }

        // ── Label ──────────────────────────────────────────────────────
        if (scale > 0.65 && vis) {
            // Only the first two words of the name are shown under the node.
            String lbl = shortLbl(e.displayName);
            int ly = ny + sz + 3;
            // Labels that would reach into the status bar are skipped.
            if (ly < height - SB_H - 8) {
                int lw = font.width(lbl) + 6;
                g.fill(cx - lw/2, ly, cx + lw/2, ly + 9, 0xCC000000);
                g.drawCenteredString(font, lbl, cx, ly + 1, 0xFFAAAAAA);
            }
        }

        // Click zones store the id's hashCode, not the id. mouseClicked maps it back through
        // nodeIdByHash, so a node only reacts to clicks once its id is in that map (init, applySync
        // or adminAddNode). The zone is 4 px larger than the node on every side, matching the hover
        // test.
        nodeZones.add(new int[]{nx - 4, ny - 4, sz + 8, sz + 8, e.id.hashCode()});
    }

    /**
     * Keys are String.hashCode values of research ids. Filled by init, applySync and adminAddNode,
     * and read in mouseClicked to turn a clicked zone back into an id.
     */
    private final Map<Integer, String> nodeIdByHash = new HashMap<>();

    /**
     * Runs when the screen opens and again whenever the window is resized, so the hash index, the
     * search box and the fitted view are all rebuilt each time.
     */
    @Override
    protected void init() {
        // Index hash -> id pour retrouver le noeud clique
        nodeIdByHash.clear();
        for (ResearchData.ResearchEntry e : allEntries())
            nodeIdByHash.put(e.id.hashCode(), e.id);
        // Created at the same coordinates drawHeader later enforces every frame.
        searchBox = new EditBox(font, width - 258, 11, 120, 14, Component.literal("Chercher"));
        // Queries are limited to 60 characters.
        searchBox.setMaxLength(60);
        searchBox.setHint(Component.literal("[ CHERCHER... ]"));
        // Registering it makes super.render draw it and lets the screen route focus and key input
        // to it.
        addRenderableWidget(searchBox);
        fitView();
    }

    // ── Labels branches ───────────────────────────────────────────────────────
    private static final Object[][] BLABELS = {
            {"prod",  "PRODUCTION",  195, 645},
            {"def",   "DEFENSE",     1310, 645},
            {"boost", "BONUS DE ZONE", 820, 985},
    };

    /**
     * Each label sits at a fixed canvas point from BLABELS and shows the number of completed
     * researches in that branch below the name.
     */
    private void drawBranchLabels(GuiGraphics g) {
        for (Object[] bl : BLABELS) {
            String br = (String)bl[0];
            int bx = sx((int)bl[2]);
            int by = sy((int)bl[3]);
            // Only vertical culling is applied; labels off to the side are still drawn and simply
            // land outside the window.
            if (by < HDR_H || by > height - SB_H) continue;
            BranchStyle bs = bstyle(br);
            long pts = data.getByBranch(br).stream().filter(e -> doneIds.contains(e.id)).count();
            // Nom branche
            g.drawCenteredString(font, (String)bl[1], bx, by, 0xFF666666);
            // Points dessous, colorés
            String num = String.valueOf(pts);
            // Six copies offset by one pixel in a darker shade form an outline, then the bright
            // number is drawn on top.
            for (int dx=-1;dx<=1;dx++) for (int dy=0;dy<=1;dy++)
                g.drawCenteredString(font, num, bx+dx, by+13+dy, dk(bs.col,0.5f));
            g.drawCenteredString(font, num, bx, by+13, bs.col);
        }
    }

 // ── Mini-map ──────────────────────────────────────────────────────────────
    private void drawMinimap(GuiGraphics g) {
        // Anchored to the bottom-right corner above the status bar, and lifted 26 px when the
        // admin toolbar is shown so it is not covered.
        int mapX = width - MM_W - 8;
        int mapY = height - SB_H - MM_H - 8;
        if (adminMode) mapY -= 26;
        g.fill(mapX,    mapY,    mapX + MM_W, mapY + MM_H, 0xDD0A0A0A);
        mcBorder(g, mapX, mapY, MM_W, MM_H, 0xFF666666, 0xFF111111);
        // Canvas to minimap uses integer scaling: canvas x 560 maps to 560 × 114 / 1700 = 37 px,
        // canvas y 370 to 370 × 62 / 1050 = 21 px, both after the 3 px inset.
        int mw=MM_W-6, mh=MM_H-6;

        // Grille subtile
        for (int x=mapX; x<mapX+MM_W; x+=8) g.fill(x,mapY,x+1,mapY+MM_H,0x22111111);
        for (int y=mapY; y<mapY+MM_H; y+=8) g.fill(mapX,y,mapX+MM_W,y+1,0x22111111);

        // Lignes connexion
        for (ResearchData.ResearchEntry e : allEntries()) {
            // The minimap ignores the branch filter and search, showing the whole tree at all
            // times.
            int[] tl=layout(e.id); if(tl==null)continue;
            for (String pid:e.prerequisites) {
                int[] fl=layout(pid); if(fl==null)continue;
                int x1=mapX+3+fl[0]*mw/CW, y1=mapY+3+fl[1]*mh/CH;
                int x2=mapX+3+tl[0]*mw/CW, y2=mapY+3+tl[1]*mh/CH;
                BranchStyle bs=bstyle(e.branch);
                // Links are drawn with line(), which draws a horizontal stroke at y1 unless both x
                // values match.
                line(g,x1,y1,x2,y2,1, doneIds.contains(pid)?bs.mid:0xFF222222);
            }
        }

        // Points
        for (ResearchData.ResearchEntry e:allEntries()) {
            int[] l=layout(e.id); if(l==null)continue;
            int nx=mapX+3+l[0]*mw/CW, ny=mapY+3+l[1]*mh/CH;
            BranchStyle bs=bstyle(e.branch);
            // Nodes of canvas size 30 or more, the branch roots, get 3 px dots, all others 2 px.
            int s=l[2]>=30?3:2;
            g.fill(nx-s/2,ny-s/2,nx+s,ny+s, doneIds.contains(e.id)?bs.col:0xFF333333);
            // The selected node is ringed in white so it can be found on the overview.
            if(e.id.equals(selectedId)) outline(g,nx-2,ny-2,s+4,s+4,0xFFFFFFFF);
        }

        // Viewport
        int uh=height-HDR_H-SB_H;
        // Inverse of sx: the canvas x at the left window edge is -panX / scale, then mapped into
        // minimap space like the dots.
        int vpX=mapX+3+(int)(-panX/scale*mw/CW);
        // The top of the visible canvas is the header's lower edge, so HDR_H is added back before
        // dividing by scale.
        int vpY=mapY+3+(int)((-panY+HDR_H)/scale*mh/CH);
        // The viewport box is kept at least 8 px wide and tall so it stays visible when zoomed far
        // in.
        int vpW=Math.max(8,(int)(width/scale*mw/CW));
        int vpH=Math.max(8,(int)(uh/scale*mh/CH));
        outline(g,vpX,vpY,vpW,vpH,0x55FFFFFF);
    }

    // ── Barre status ─────────────────────────────────────────────────────────
    private void drawStatusBar(GuiGraphics g) {
        // Top of the status bar.
        int sy = height - SB_H;
        g.fill(0, sy, width, height, C_STONE_D);
        g.fill(0, sy, width, sy+2, 0xFF333333);

        // Team and balance come straight from the last sync.
        g.drawString(font, "Equipe: " + (teamName==null?"Aucune":teamName), 10, sy+7, C_DIM, false);
        g.drawString(font, "Unios: "  + unios, 120, sy+7, C_GOLD, false);

        // The progress display relies on the running entry's duration; if the id is not in the
        // catalog, tot falls back to 1 so the division stays defined.
        if (activeId != null) {
            ResearchData.ResearchEntry ae = data.find(activeId).orElse(null);
            // Remaining time never goes below zero, even when the local estimate passes the end
            // before the next sync.
            long rem = Math.max(0, activeEndsAt - serverNow());
            long tot = ae != null ? ae.durationMs : 1L;
            // Example: a 4 h research with 1 h left gives (3 h × 100) / 4 h = 75 %.
            int pct  = (int)Math.min(100, (tot-rem)*100/Math.max(1,tot));
            // Point indicateur clignotant
            long t = System.currentTimeMillis()/400L;
            g.fill(220, sy+7, 227, sy+14, t%2==0 ? C_BLUE : dk(C_BLUE,0.5f));
            g.drawString(font, " " + (ae==null?activeId:ae.displayName), 228, sy+7, C_BLUE, false);
            // A 110 px bar placed 170 px from the right, with the remaining time printed after it.
            int bx = width - 170;
            g.fill(bx, sy+6, bx+110, sy+16, C_BG);
            mcBorder(g, bx-1, sy+5, 112, 12, 0xFF333333, 0xFF666666);
            g.fill(bx, sy+6, bx+110*pct/100, sy+16, C_BLUE);
            g.drawString(font, fmtMs(rem), bx+115, sy+7, C_TEXT, false);
        } else {
            // Stats globales
            int done=(int)allEntries().stream().filter(e->doneIds.contains(e.id)).count();
            g.drawString(font, "Aucune recherche active", 225, sy+7, C_DIM, false);
            g.drawString(font, done+"/"+allEntries().size()+" maitrisees", width-110, sy+7, C_DIM, false);
        }
    }

    // ── Toolbar admin ────────────────────────────────────────────────────────
    private void drawAdminToolbar(GuiGraphics g, int mx, int my) {
        // A 24 px strip right above the status bar; drawPanel and drawMinimap subtract the same 24
        // px when admin mode is on.
        int ty = height - SB_H - 24;
        g.fill(0, ty, width, ty + 24, 0xFF1A1A1A);
        g.fill(0, ty, width, ty+2, 0xFF333333);
        g.fill(0, ty+22, width, ty+24, C_STONE_D);

        int x = 8;
        g.drawString(font, "[ ADMIN ]", x, ty+8, 0xFF333333, false);
        // Skips past the "[ ADMIN ]" tag before the first separator.
        x += 58;
        // Séparateur
        g.fill(x, ty+4, x+2, ty+20, C_SEP); x+=6;

        // Toolbar buttons register in pnlZones with a null target, which is what lets
        // handlePanelAction accept the "adm:add:" actions from them.
        x = tbBtn(g,mx,my,x,ty+4,"+ PRODUCTION","adm:add:prod",  C_GOLD, 0xFF5A4000, 0xFFE8C000);
        x = tbBtn(g,mx,my,x,ty+4,"+ DEFENSE",   "adm:add:def",   C_RED,  0xFF440000, 0xFFCC3333);
        x = tbBtn(g,mx,my,x,ty+4,"+ BONUS",     "adm:add:boost", C_GREEN,0xFF003300, 0xFF33AA33);
        g.fill(x, ty+4, x+2, ty+20, C_SEP); x+=6;
        // Actions that need a selected node are offered only when one exists.
        if (selectedId!=null) {
            x = tbBtn(g,mx,my,x,ty+4,"SUPPRIMER","adm:delete",    C_RED,   0xFF440000, 0xFFCC3333);
            x = tbBtn(g,mx,my,x,ty+4,"+ PREREQ", "adm:prereq",    0xFF888888, 0xFF333333, 0xFF666666);
        }
        // These two buttons use absolute positions from the right edge, independent of the cursor
        // x.
        tbBtn(g,mx,my,width-108,ty+4,"RESET",    "adm:reset",    0xFF888888, 0xFF333333, 0xFF555555);
        tbBtn(g,mx,my,width-62, ty+4,"EXPORTER", "adm:export",   C_BLUE, 0xFF112244, 0xFF3366CC);
    }

    /**
     * Width is the label width plus 12 px padding, so buttons size themselves to their text;
     * returns the next x with a 4 px gap.
     */
    private int tbBtn(GuiGraphics g, int mx, int my, int x, int y,
                      String lbl, String action, int col, int dark, int light) {
        int w = font.width(lbl) + 12, h = 16;
        boolean hov = inR(mx, my, x, y, w, h);
        int bg = hov ? br(dark, 0.15f) : dark;
        g.fill(x, y, x+w, y+h, bg);
        mcBorder(g, x, y, w, h, light, dk(dark, 0.3f));
        g.drawCenteredString(font, lbl, x+w/2, y+4, col);
        // The null target marks the zone as a toolbar button rather than a panel button.
        pnlZones.add(new Object[]{x, y, w, h, action, null});
        return x + w + 4;
    }

    // ── Panel droite ──────────────────────────────────────────────────────────
    private void drawPanel(GuiGraphics g, int mx, int my) {
        // If the selected id has disappeared from the catalog, for example after a sync, nothing
        // is drawn and no panel zones are recorded.
        ResearchData.ResearchEntry entry = data.find(selectedId).orElse(null);
        if (entry == null) return;

        BranchStyle bs = bstyle(entry.branch);
        boolean done  = doneIds.contains(entry.id);
        boolean inRes = entry.id.equals(activeId);
        boolean avail = canStart(entry);

        // The panel spans the right PANEL_W pixels from the header down, shortened by the admin
        // toolbar height when that is visible.
        int px = width - PANEL_W;
        int py = HDR_H;
        int ph = height - HDR_H - SB_H - (adminMode ? 24 : 0);

        // ── Fond panneau ────────────────────────────────────────────────
        g.fill(px, py, px + PANEL_W, py + ph, C_PANEL);
        // Bordure gauche style MC (relief)
        g.fill(px, py, px+3, py+ph, C_DARK);
        // Darker right edge complements the lighter left edge for the raised look.
        g.fill(px+PANEL_W-3, py, px+PANEL_W, py+ph, C_STONE_D);
        // Grille subtile
        for (int gy = py; gy < py+ph; gy += 16)
            g.fill(px+0, gy+15, px+PANEL_W, gy+16, 0x12000000);

        // ── Header panneau ──────────────────────────────────────────────
        int headerH = 52;
        g.fill(px, py, px+PANEL_W, py+headerH, C_PHEAD);
        g.fill(px, py+headerH-2, px+PANEL_W, py+headerH, 0xFF333333);

        // Icône avec cadre MC
        int iconSize = 38;
        // Icon box filled with the branch colour at 35 % and bordered with the full and dark
        // tones.
        g.fill(px+8,py+7,px+8+iconSize,py+7+iconSize, dk(bs.col,0.35f));
        mcBorder(g, px+8, py+7, iconSize, iconSize, bs.col, bs.dark);
        // Reflet
        g.fill(px+10, py+9, px+8+iconSize-3, py+11, 0x33FFFFFF);
        g.fill(px+10, py+9, px+12, py+7+iconSize-3, 0x33FFFFFF);
        shadow(g, ICONS.getOrDefault(entry.id,"•"), px+8+iconSize/2, py+7+iconSize/2-4, 0xFFFFFFFF);

        // Nom et badges
        int tx = px+8+iconSize+6;
        // Text width left beside the icon, passed to trunc.
        int tw = PANEL_W - iconSize - 28;
        shadow(g, trunc(entry.displayName, tw), tx, py+9, C_TEXT);
        g.drawString(font, bs.name.toUpperCase(Locale.ROOT), tx, py+20, bs.col, false);
        // Tier is derived from the prerequisite chain by tierOf, not stored on the entry.
        g.drawString(font, "[ TIER " + tierOf(entry) + " ]  [ " + fmtMs(entry.durationMs) + " ]",
                tx, py+31, C_DARK, false);
        if (adminMode) {
            int adminW = font.width("ADMIN") + 8;
            g.fill(tx, py+41, tx+adminW, py+50, 0xFF664400);
            mcBorder(g, tx, py+41, adminW, 9, 0xFFFFAA00, 0xFF221100);
            g.drawString(font, "ADMIN", tx+3, py+42, 0xFFFFCC00, false);
        }

        // Bouton X fermer
        pBtn(g, mx, my, px+PANEL_W-22, py+6, 16, 13, "X", "close", 0xFF888888, 0xFF111111, 0xFF888888);

        // ── Contenu scrollable ──────────────────────────────────────────
        int contentTop = py + headerH;
        // SB_H pixels are reserved at the bottom of the panel for the fixed action button.
        int contentBottom = py + ph - SB_H;
        // Visible height of the scrollable region.
        int viewH = contentBottom - contentTop;

        // Calculer hauteur totale contenu
        int totalH = computeContentH(entry, done);
        // Clamps the scroll into [0, totalH - viewH]: with 300 px of content in a 200 px view the
        // scroll stops at 100.
        panelScroll = Math.max(0, Math.min(panelScroll, Math.max(0, totalH - viewH)));

        // Content is laid out from contentTop - panelScroll and drawn only where rows fall inside
        // the clip band.
        drawPanelContent(g, mx, my, entry, bs, done, inRes, avail, px, contentTop - panelScroll, contentTop, contentBottom);

        // Scrollbar
        if (totalH > viewH) {
            // A 3 px track at the panel's right edge.
            int sbx = px+PANEL_W-4;
            g.fill(sbx, contentTop, sbx+3, contentBottom, 0xFF1A1A1A);
            // Thumb height is proportional to the visible share, viewH² / totalH, with a 14 px
            // floor: 200 px visible of 400 gives 100 px.
            int th = Math.max(14, viewH*viewH/totalH);
            // Thumb offset maps panelScroll linearly onto the free track length.
            int ty2 = contentTop + panelScroll*(viewH-th)/Math.max(1,totalH-viewH);
            // Dark thumb with a one-pixel light stripe on its left.
            g.fill(sbx, ty2, sbx+3, ty2+th, C_DARK);
            g.fill(sbx, ty2, sbx+1, ty2+th, 0xFF888888);
        }

        // Masquer partie haute du header avec fond pour le scroll
        g.fill(px, contentTop-1, px+PANEL_W, contentTop, C_PHEAD);
        // Bouton action fixé en bas
        g.fill(px, contentBottom, px+PANEL_W, contentBottom+1, 0xFF222222);
        // The action button is drawn after the content so scrolled rows cannot paint over it.
        drawActionBtn(g, mx, my, entry, bs, done, inRes, avail, px, contentBottom+2, py+ph);
    }

    /**
     * Estimates the content height for scroll clamping. The constants approximate the steps
     * drawPlayerContent takes section by section; in admin mode the admin estimate is added on
     * top. A result that is too small cuts off the end of the scroll range.
     */
    private int computeContentH(ResearchData.ResearchEntry e, boolean done) {
        int h = 16;                        // description
        if (e.durationMs > 0) h += 36;     // bloc temps
        h += 24;                            // progression
        // Header, one 18 px row per prerequisite and a 4 px trailing gap.
        if (!e.prerequisites.isEmpty()) h += 10 + e.prerequisites.size()*18 + 4;
        h += 32;                            // effet
        // 18 px per item cost, another 18 for a Unios cost, plus 10 px margin.
        h += e.costItems.size()*18 + (e.costUnios>0?18:0) + 10;
        h += 10;                            // marge
        if (adminMode) h += computeAdminH(e);
        // Extra 12 px of bottom slack.
        return h + 12;
    }

    /**
     * Rough admin height: 20 px per item cost plus fixed space for the description, effects,
     * parameters and buttons.
     */
    private int computeAdminH(ResearchData.ResearchEntry e) {
        return e.costItems.size()*20 + 42 + 120 + 60;
    }

    /**
     * Chooses between the read-only player layout and the editable admin layout; both take the
     * same scrolled start y and clip band.
     */
    private void drawPanelContent(GuiGraphics g, int mx, int my,
                                  ResearchData.ResearchEntry entry, BranchStyle bs,
                                  boolean done, boolean inRes, boolean avail,
                                  int px, int cy, int clipT, int clipB) {
        if (adminMode) {
            drawAdminContent(g, mx, my, entry, bs, px, cy, clipT, clipB);
        } else {
            drawPlayerContent(g, mx, my, entry, bs, done, inRes, px, cy, clipT, clipB);
        }
    }

    /**
     * cy moves past every row even when the row is clipped, so rows keep their positions while
     * scrolling. A row is drawn when its top y lies in [clipT, clipB).
     */
    private void drawPlayerContent(GuiGraphics g, int mx, int my,
                                   ResearchData.ResearchEntry entry, BranchStyle bs,
                                   boolean done, boolean inRes, int px, int cy, int clipT, int clipB) {
        // 4 px top padding.
        cy += 4;

        // Description
        if (inClip(cy, clipT, clipB))
            g.drawString(font, trunc(entry.description, 250), px+10, cy, 0xFF999999, false);
        cy += 14;

        // Temps
        if (entry.durationMs > 0) {
            // psec draws a section header and returns the y where the section body starts.
            cy = psec(g, "DUREE DE RECHERCHE", px, cy, C_DIM, clipT, clipB);
            if (inClip(cy, clipT, clipB)) {
                g.fill(px+10, cy, px+PANEL_W-14, cy+22, 0xFF0F0F0F);
                mcBorder(g, px+10, cy, PANEL_W-24, 22, 0xFF444444, 0xFF777777);
                g.drawCenteredString(font, "⏱ " + fmtMs(entry.durationMs), px+PANEL_W/2, cy+4, C_TEXT);
                g.drawCenteredString(font, "TEMPS REEL SERVEUR", px+PANEL_W/2, cy+14, 0xFF555555);
            }
            // 22 px box plus 4 px gap.
            cy += 26;
        }

        // Progression
        cy = psec(g, "PROGRESSION", px, cy, C_DIM, clipT, clipB);
        // 100 % when done, the live percentage when running, otherwise 0.
        int pct = done ? 100 : inRes ? activeProgress(entry) : 0;
        if (inClip(cy, clipT, clipB)) {
            g.fill(px+10, cy, px+PANEL_W-14, cy+10, C_BG);
            mcBorder(g, px+10, cy, PANEL_W-24, 10, 0xFF555555, 0xFF111111);
            // The fill spans (PANEL_W - 26) × pct / 100 = 244 × pct / 100 px; a running research
            // is shown in blue rather than the branch colour.
            g.fill(px+11, cy+1, px+11+(PANEL_W-26)*pct/100, cy+9, inRes ? C_BLUE : bs.col);
            g.drawString(font, pct+"%", px+PANEL_W-28, cy+2, bs.col, false);
        }
        cy += 14;

        // Prerequis
        if (!entry.prerequisites.isEmpty()) {
            cy = psec(g, "PREREQUIS REQUIS", px, cy, C_DIM, clipT, clipB);
            // One 18 px row per prerequisite, green with [OK] when done, red with [X] otherwise.
            for (String pid : entry.prerequisites) {
                boolean ok = doneIds.contains(pid);
                ResearchData.ResearchEntry pre = data.find(pid).orElse(null);
                if (inClip(cy, clipT, clipB)) {
                    g.fill(px+10, cy, px+PANEL_W-14, cy+16, 0xFF0F0F0F);
                    int col = ok ? dk(C_GREEN,0.5f) : dk(C_RED,0.5f);
                    mcBorder(g, px+10, cy, PANEL_W-24, 16, col, 0xFF111111);
                    // Icône état
                    int ic = ok ? C_GREEN : C_RED;
                    g.fill(px+16, cy+4, px+24, cy+12, ic);
                    mcBorder(g, px+16, cy+4, 8, 8, ic, ok?C_GREEN_D:C_RED_D);
                    // Unknown prerequisite ids are shown raw; known ones by truncated display
                    // name.
                    String pn = pre==null?pid:trunc(pre.displayName, PANEL_W-80);
                    g.drawString(font, pn, px+28, cy+5, ok?C_GREEN:C_RED, false);
                    g.drawString(font, ok?"[OK]":"[X]", px+PANEL_W-30, cy+5, ok?C_GREEN:C_RED, false);
                }
                cy += 18;
            }
            cy += 4;
        }

        // Effet
        cy = psec(g, "EFFETS EN JEU", px, cy, C_DIM, clipT, clipB);
        cy = drawEffectSlots(g, entry, bs, px, cy, clipT, clipB);
        cy += 6;

        // Cout
        if (entry.costUnios > 0 || !entry.costItems.isEmpty()) {
            cy = psec(g, "COUT DE RECHERCHE", px, cy, C_DIM, clipT, clipB);
            // The Unios row is counted in the layout only when the cost is positive.
            if (entry.costUnios > 0 && inClip(cy,clipT,clipB))
                slot(g, "💰", "Unios", "x"+entry.costUnios, px, cy, C_GOLD);
            if (entry.costUnios > 0) cy += 18;
            for (ResearchData.ItemCost c : entry.costItems) {
                // Clipped rows still advance cy so the following rows stay aligned.
                if (!inClip(cy,clipT,clipB)) { cy+=18; continue; }
                String icon = itemIcon(c.itemId);
                // Display name from the item id: "minecraft:iron_ingot" becomes "iron ingot"; ids
                // from other namespaces keep their prefix.
                String name = c.itemId == null ? "?" : c.itemId.replace("minecraft:","").replace("_"," ");
                slot(g, icon, trunc(name, PANEL_W-70), "x"+c.count, px, cy, C_GOLD);
                cy += 18;
            }
        }
    }

    // ── Slots d'effet ─────────────────────────────────────────────────────────

    private int drawEffectSlots(GuiGraphics g, ResearchData.ResearchEntry entry, BranchStyle bs,
                                int px, int cy, int clipT, int clipB) {
        // A null effect type is shown like CUSTOM.
        String typeName = entry.effectType == null ? "CUSTOM" : entry.effectType.name();
        String icon = EFFECT_ICONS.getOrDefault(typeName, "❖");
        String label = EFFECT_LABELS.getOrDefault(typeName, typeName);
        // fmtVal shows ratio-type effects as percentages.
        String val = fmtVal(entry.effectType, entry.effectValue);
        if (inClip(cy, clipT, clipB)) slot(g, icon, label, val, px, cy, bs.col);
        cy += 18;
        // Slot de durée fixe pour les effets temporaires
        if (entry.effectType == ResearchData.EffectType.ALLY_REGEN
         || entry.effectType == ResearchData.EffectType.ALLY_SPEED
         || entry.effectType == ResearchData.EffectType.DEFENSE_DAMAGE) {
            if (inClip(cy,clipT,clipB)) slot(g, "⏱", "Duree effet (ticks)", "200", px, cy, 0xFF888888);
            cy += 18;
        }
        return cy;
    }

    /**
     * A single 16 px panel row: icon and label on the left, value right-aligned 14 px from the
     * panel edge in the given colour.
     */
    private void slot(GuiGraphics g, String icon, String label, String val, int px, int cy, int valCol) {
        g.fill(px+10, cy, px+PANEL_W-14, cy+16, C_SLOT);
        mcBorder(g, px+10, cy, PANEL_W-24, 16, 0xFF333333, 0xFF666666);
        g.drawString(font, icon, px+14, cy+4, 0xFFFFFFFF, false);
        g.drawString(font, label, px+24, cy+4, 0xFFAAAAAA, false);
        // Measured width, so the value's right edge lines up across rows.
        int vw = font.width(val);
        g.drawString(font, val, px+PANEL_W-14-vw, cy+4, valCol, false);
    }

    // ── Admin content ─────────────────────────────────────────────────────────
    private void drawAdminContent(GuiGraphics g, int mx, int my,
                                  ResearchData.ResearchEntry entry, BranchStyle bs,
                                  int px, int cy, int clipT, int clipB) {
        // Same 4 px top padding as the player view.
        cy += 4;

        // ── Description editable ─────────────────────────────────────────
        if (inClip(cy,clipT,clipB)) {
            g.fill(px+10, cy, px+PANEL_W-14, cy+20, C_BG);
            mcBorder(g, px+10, cy, PANEL_W-24, 20, 0xFF444444, 0xFF777777);
            g.drawString(font, trunc(entry.description, PANEL_W-28), px+14, cy+6, 0xFF999999, false);
            // The zone covers the whole description box.
            pnlZones.add(new Object[]{px+10, cy, PANEL_W-24, 20, "adm:edit:desc", entry.id});
        }
        cy += 26;

        // ── PROGRESSION ──────────────────────────────────────────────────
        cy = psec(g, "PROGRESSION", px, cy, C_GOLD, clipT, clipB);
        // Status text priority: running, then mastered, otherwise "[0/5]".
        boolean mastered = doneIds.contains(entry.id);
        if (inClip(cy,clipT,clipB)) {
            g.fill(px+10, cy, px+PANEL_W-14, cy+16, 0xFF0F0F0F);
            mcBorder(g, px+10, cy, PANEL_W-24, 16, bs.col, bs.dark);
            g.fill(px+14, cy+4, px+22, cy+12, bs.col);
            g.drawString(font, trunc(entry.displayName, PANEL_W-40), px+28, cy+5, bs.col, false);
            g.drawString(font, entry.id.equals(activeId)?"[EN COURS]":(mastered?"[MAITRISE]":"[0/5]"),
                    px+PANEL_W-68, cy+5, mastered?C_GREEN:0xFF888888, false);
        }
        cy += 20;

        // ── EFFETS — slots individuels ───────────────────────────────────
        cy = psec(g, "EFFETS EN JEU", px, cy, C_DIM, clipT, clipB);

        // Slot type d'effet
        if (inClip(cy,clipT,clipB)) {
            // Same null-to-CUSTOM rule as drawEffectSlots.
            String typeName = entry.effectType == null ? "CUSTOM" : entry.effectType.name();
            String icon  = EFFECT_ICONS.getOrDefault(typeName, "❖");
            String label = EFFECT_LABELS.getOrDefault(typeName, typeName);
            g.fill(px+10, cy, px+PANEL_W-14, cy+14, C_BG);
            mcBorder(g, px+10, cy, PANEL_W-24, 14, 0xFF444444, 0xFF777777);
            g.drawString(font, icon + " " + trunc(label, PANEL_W-60), px+14, cy+3, 0xFFCCCCCC, false);
            // Bouton cycle type
            pBtn(g, mx, my, px+PANEL_W-30, cy, 20, 14, "⇅", "adm:eff:type", 0xFF888888, 0xFF111111, 0xFF888888);
            // Moves down to the value row under the type row.
            cy += 16;

            // Slot valeur
            if (inClip(cy,clipT,clipB)) {
                // The value box is shortened by 30 px to leave room for the three small buttons.
                g.fill(px+10, cy, px+PANEL_W-44, cy+14, C_BG);
                mcBorder(g, px+10, cy, PANEL_W-54, 14, 0xFF444444, 0xFF777777);
                g.drawString(font, fmtVal(entry.effectType, entry.effectValue), px+14, cy+3, bs.col, false);
                // Decrease, increase and remove buttons, 14 px apart from the right edge.
                pBtn(g, mx, my, px+PANEL_W-42, cy, 12, 14, "-", "adm:eff:dec", C_RED,   C_RED_D,   C_RED_MID);
                pBtn(g, mx, my, px+PANEL_W-28, cy, 12, 14, "+", "adm:eff:inc", C_GREEN, C_GREEN_D, C_GREEN_MID);
                pBtn(g, mx, my, px+PANEL_W-14, cy, 12, 14, "X", "adm:eff:del", C_RED,   C_RED_D,   C_RED_MID);
                // Rows taken together advance 32 px whether drawn or clipped, so the following
                // sections do not jump.
                cy += 16;
            } else cy += 16;
        } else cy += 32;

        // Bouton ajout effet
        if (inClip(cy,clipT,clipB))
            pBtn(g, mx, my, px+10, cy, PANEL_W-24, 14, "+ AJOUTER EFFET", "adm:eff:add", 0xFF888888, 0xFF2A2A2A, 0xFF555555);
        // 14 px button plus 4 px gap.
        cy += 18;

        // ── COUT ─────────────────────────────────────────────────────────
        cy = psec(g, "COUT DE RECHERCHE", px, cy, C_DIM, clipT, clipB);
        // The Unios row exists only for a positive cost; its X button sets the cost to zero.
        if (entry.costUnios > 0 && inClip(cy,clipT,clipB)) {
            g.fill(px+10, cy, px+PANEL_W-30, cy+14, C_BG);
            mcBorder(g, px+10, cy, PANEL_W-40, 14, 0xFF444444, 0xFF777777);
            g.drawString(font, "💰 Unios  x"+entry.costUnios, px+14, cy+3, C_GOLD, false);
            pBtn(g, mx, my, px+PANEL_W-28, cy, 16, 14, "X", "adm:cost:delunis", C_RED, C_RED_D, C_RED_MID);
        }
        if (entry.costUnios > 0) cy += 16;
        // The loop index goes into the action string "adm:cost:del:<i>" and handlePanelAction
        // parses it back to remove that item.
        for (int i=0; i<entry.costItems.size(); i++) {
            ResearchData.ItemCost c = entry.costItems.get(i);
            if (!inClip(cy,clipT,clipB)) { cy+=16; continue; }
            String itemIc = itemIcon(c.itemId);
            // Same id-to-name conversion as the player view, truncated to PANEL_W - 70 px.
            String itemName = c.itemId==null?"?":trunc(c.itemId.replace("minecraft:","").replace("_"," "), PANEL_W-70);
            g.fill(px+10, cy, px+PANEL_W-30, cy+14, C_BG);
            mcBorder(g, px+10, cy, PANEL_W-40, 14, 0xFF444444, 0xFF777777);
            g.drawString(font, itemIc + " " + itemName + "  x"+c.count, px+14, cy+3, 0xFFCCCCCC, false);
            // The index refers to the list as drawn in this frame.
            pBtn(g, mx, my, px+PANEL_W-28, cy, 16, 14, "X", "adm:cost:del:"+i, C_RED, C_RED_D, C_RED_MID);
            cy += 16;
        }
        // The add button appends a default item cost.
        if (inClip(cy,clipT,clipB))
            pBtn(g, mx, my, px+10, cy, PANEL_W-24, 14, "+ AJOUTER COUT", "adm:cost:add", 0xFF888888, 0xFF2A2A2A, 0xFF555555);
        cy += 18;

        // ── PARAMETRES ───────────────────────────────────────────────────
        cy = psec(g, "PARAMETRES ADMIN", px, cy, C_GOLD, clipT, clipB);
        // Display-only label and value pairs; no click zones are recorded for them.
        String[][] params = {
                {"Nom",         entry.displayName},
                {"Icone (ID)",  ICONS.getOrDefault(entry.id,"?")},
                {"Duree (ms)",  String.valueOf(entry.durationMs)},
                {"Points max",  "5"},
                {"Tier",        String.valueOf(tierOf(entry))},
        };
        // Each field box starts 4 px after its label, so the label width sets where the box
        // begins.
        for (String[] kv : params) {
            if (!inClip(cy,clipT,clipB)) { cy+=16; continue; }
            g.drawString(font, kv[0], px+12, cy+1, 0xFF888888, false);
            g.fill(px+10+font.width(kv[0])+4, cy, px+PANEL_W-14, cy+12, C_BG);
            mcBorder(g, px+10+font.width(kv[0])+3, cy, PANEL_W-27-font.width(kv[0]), 12, 0xFF444444, 0xFF777777);
            g.drawString(font, kv[1], px+12+font.width(kv[0])+6, cy+2, C_TEXT, false);
            // Drawn rows advance 14 px.
            cy += 14;
        }

        // ── PREREQUIS ────────────────────────────────────────────────────
        cy = psec(g, "PREREQUIS", px, cy, C_DIM, clipT, clipB);
        // Index-based delete buttons, as for the item costs.
        for (int i=0; i<entry.prerequisites.size(); i++) {
            String pid = entry.prerequisites.get(i);
            ResearchData.ResearchEntry pre = data.find(pid).orElse(null);
            if (!inClip(cy,clipT,clipB)) { cy+=14; continue; }
            g.fill(px+10, cy, px+PANEL_W-30, cy+13, 0xFF0F0F0F);
            mcBorder(g, px+10, cy, PANEL_W-40, 13, 0xFF2A2A2A, 0xFF444444);
            // Unknown prerequisites show the raw id.
            g.drawString(font, "🔗 "+(pre==null?pid:trunc(pre.displayName,PANEL_W-60)), px+14, cy+3, 0xFF888888, false);
            pBtn(g, mx, my, px+PANEL_W-28, cy, 16, 13, "X", "adm:prereq:del:"+i, C_RED, C_RED_D, C_RED_MID);
            cy += 15;
        }
        cy += 4;

        // ── Bouton sauvegarder ────────────────────────────────────────────
        if (inClip(cy,clipT,clipB))
            pBtn(g, mx, my, px+10, cy, PANEL_W-24, 16, "[ SAUVEGARDER ]", "adm:save", C_GREEN, C_GREEN_D, C_GREEN_MID);
        // 16 px button plus 4 px gap.
        cy += 20;

        // ── Supprimer noeud ───────────────────────────────────────────────
        if (entry.prerequisites.isEmpty() || entry.durationMs>0) {
            // The delete button here sends the same action as the toolbar's SUPPRIMER.
            if (inClip(cy,clipT,clipB))
                pBtn(g, mx, my, px+10, cy, PANEL_W-24, 16, "[ SUPPRIMER CE NOEUD ]", "adm:delete", C_RED, C_RED_D, C_RED_MID);
        }
    }

    // ── Bouton action bas de page ─────────────────────────────────────────────
    private void drawActionBtn(GuiGraphics g, int mx, int my,
                               ResearchData.ResearchEntry entry, BranchStyle bs,
                               boolean done, boolean inRes, boolean avail,
                               int px, int ay, int maxY) {
        // The button is skipped when fewer than 18 px remain below the content area.
        if (ay + 18 > maxY) return;
        // Button spans the panel width minus 10 px margins on each side.
        int bx = px+10, bw = PANEL_W-20, bh = 18;
        // States in priority order: mastered, this one running, another one running, prerequisites
        // or Unios missing, else the launch button.
        if (done) {
            g.fill(bx, ay, bx+bw, ay+bh, 0xFF0A180A);
            mcBorder(g, bx, ay, bw, bh, 0xFF44FF66, C_GREEN_D);
            g.drawCenteredString(font, "✔ MAITRISEE", bx+bw/2, ay+5, C_GREEN);
        } else if (inRes) {
            // Same remaining-time maths as the status bar, with durationMs floored at 1 to avoid
            // dividing by zero.
            long rem = Math.max(0, activeEndsAt - serverNow());
            long tot = Math.max(1, entry.durationMs);
            int pct  = (int)Math.min(100, (tot - rem)*100/tot);
            // Animation clignotante
            long t = System.currentTimeMillis()/400L;
            // Background alternates every 400 ms.
            g.fill(bx, ay, bx+bw, ay+bh, t%2==0 ? C_BLUE_D : 0xFF1A3366);
            mcBorder(g, bx, ay, bw, bh, C_BLUE, C_BLUE_D);
            g.fill(bx+1, ay+1, bx+1+(bw-2)*pct/100, ay+bh-1, dk(C_BLUE, 0.5f));
            g.drawCenteredString(font, "► EN COURS — " + fmtMs(rem), bx+bw/2, ay+5, C_BLUE);
            // This zone is recorded directly, so the running button is clickable even though it is
            // not drawn with pBtn.
            pnlZones.add(new Object[]{bx, ay, bw, bh, "cancel", entry.id});
        } else if (activeId != null) {
            g.fill(bx, ay, bx+bw, ay+bh, 0xFF0F0F0F);
            mcBorder(g, bx, ay, bw, bh, 0xFF555555, 0xFF111111);
            // Names the research that blocks this one; "?" when that id is not in the catalog.
            String n = data.find(activeId).map(e->trunc(e.displayName, bw-60)).orElse("?");
            g.drawCenteredString(font, "[ EN COURS : " + n + " ]", bx+bw/2, ay+5, 0xFFFFAA00);
        } else if (!avail) {
            g.fill(bx, ay, bx+bw, ay+bh, 0xFF1A1A1A);
            mcBorder(g, bx, ay, bw, bh, 0xFF333333, 0xFF111111);
            // The text says prerequisites, but avail is false also when the Unios balance is too
            // low.
            g.drawCenteredString(font, "[ PREREQUIS MANQUANTS ]", bx+bw/2, ay+5, 0xFF555555);
        } else {
            // The label includes the formatted duration so the player sees the time before
            // launching.
            pBtn(g, mx, my, bx, ay, bw, bh, "[ LANCER RECHERCHE (" + fmtMs(entry.durationMs) + ") ]", "launch", C_GOLD, C_GOLD_D, 0xFFE8C000);
        }
    }

    // ── Séparateur de section ─────────────────────────────────────────────────
    private int psec(GuiGraphics g, String label, int px, int cy, int col, int clipT, int clipB) {
        // 5 px above the header; the header itself takes 12 px, so the body starts 17 px below the
        // input y.
        cy += 5;
        if (inClip(cy,clipT,clipB)) {
            // Ligne séparatrice
            g.fill(px+10, cy+5, px+PANEL_W-14, cy+6, C_SEP);
            // Petit carré décoratif
            g.fill(px+10, cy+1, px+16, cy+7, 0xFF444444);
            mcBorder(g, px+10, cy+1, 6, 6, 0xFF666666, 0xFF222222);
            g.drawString(font, label, px+21, cy, col, false);
        }
        // The advance applies even when the header is clipped.
        return cy + 12;
    }

    // ── Bouton panel ──────────────────────────────────────────────────────────
    private void pBtn(GuiGraphics g, int mx, int my, int x, int y, int w, int h,
                      String lbl, String action, int col, int dark, int light) {
        // Shares its look with tbBtn but takes an explicit size.
        boolean hov = inR(mx, my, x, y, w, h);
        int bg = hov ? br(dark, 0.15f) : dark;
        g.fill(x, y, x+w, y+h, bg);
        mcBorder(g, x, y, w, h, light, dk(dark, 0.3f));
        // (h - 7) / 2 vertically centres the text: a 14 px button puts it 3 px down.
        g.drawCenteredString(font, lbl, x+w/2, y+(h-7)/2, col);
        // The target is the current selection, which separates panel buttons from toolbar buttons
        // in handlePanelAction.
        pnlZones.add(new Object[]{x, y, w, h, action, selectedId});
    }

    // ─────────────────────────────────────────────────────────────────────────
    // INTERACTIONS
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Right and middle clicks go straight to the default handling.
        if (btn != 0) return super.mouseClicked(mx, my, btn);
        // Clicks on the search box go to the widget so it can take focus.
        if (searchBox != null && searchBox.isMouseOver(mx, my))
            return super.mouseClicked(mx, my, btn);

        // Zones panel
        for (Object[] z : pnlZones) {
            // inR includes both edges, matching the hover test used when the button was drawn.
            if (inR(mx, my, (int)z[0], (int)z[1], (int)z[2], (int)z[3])) {
                String action = (String)z[4];
                // z[5] is the selected id for panel buttons and null for toolbar buttons.
                handlePanelAction(action, z[5]);
                return true;
            }
        }
        // The rest of the open panel absorbs the click, so the nodes behind it stay unreachable.
        if (panelOpen && selectedId != null && mx >= width - PANEL_W && my > HDR_H && my < height - SB_H)
            return true;

        // Zones header
        for (Object[] z : hdrZones) {
            // Header zones are tested after the panel, so the panel never blocks the header.
            if (inR(mx, my, (int)z[0], (int)z[1], (int)z[2], (int)z[3])) {
                String action = (String)z[4];
                if (action.startsWith("filter:")) {
                    // Drops the 7-character "filter:" prefix, leaving "all" or a branch id.
                    filterBranch = action.substring(7);
                    return true;
                }
                // Switching to admin reopens the panel for an existing selection and resets the
                // scroll, since the admin layout has a different height.
                if ("mode:admin".equals(action)) {
                    adminMode = true;
                    panelScroll = 0;
                    if (selectedId != null) panelOpen = true;
                    return true;
                }
                if ("mode:player".equals(action)) {
                    // Leaving admin mode keeps the panel state as it is.
                    adminMode = false;
                    panelScroll = 0;
                    return true;
                }

                if ("fit".equals(action)) { fitView(); return true; }
            }
        }

        // Noeud cliqué
        for (int[] z : nodeZones) {
            // Zones are tested in draw order and the first hit wins, so where nodes overlap the
            // one drawn first is selected.
            if (inR(mx, my, z[0], z[1], z[2], z[3])) {
                // Ids missing from the hash index are ignored, leaving the click to fall through
                // to closing the panel or panning.
                String id = nodeIdByHash.get(z[4]);
                if (id != null) {
                    // Selecting a node opens the panel scrolled to the top.
                    selectedId  = id;
                    panelOpen   = true;
                    panelScroll = 0;
                    return true;
                }
            }
        }

        // Clic dans le canvas vide → fermer panel si ouvert
        if (panelOpen && my > HDR_H && my < height - SB_H && mx < width - PANEL_W) {
            // A click on empty canvas left of the panel only closes it and does not start a pan.
            panelOpen = false;
            return true;
        }

        // Pan
        if (my > HDR_H && my < height - SB_H) isPanning = true;
        // The press still goes to the default handling after panning is armed.
        return super.mouseClicked(mx, my, btn);
    }

    /**
     * The entry acted on is the current selection; target is consulted only to tell toolbar
     * "adm:add:" clicks, which carry null, from panel clicks.
     */
    private void handlePanelAction(String action, Object target) {
        ResearchData.ResearchEntry entry = selectedId == null ? null
                : data.find(selectedId).orElse(null);

        switch (action) {
            case "close"   -> panelOpen = false;
            case "launch"  -> {
                // canLaunch is checked first, so no request is sent while another research runs,
                // the entry is done, or its prerequisites or Unios cost are not met.
                if (entry != null && canLaunch(entry))
                    PacketDistributor.sendToServer(
                            new CivilisationNetwork.ResearchStartPayload(entry.id));
            }
            // The server has no cancel request, so the running research stays shown as it is
            // on the server.
            case "cancel"  -> { }
            case "adm:save", "adm:prereq" -> { }
            case "adm:delete"   -> {
                // Removes the entry from the client catalog and closes the panel, since the
                // selection would no longer resolve.
                if (entry != null) { data.delete(entry.id); selectedId = null; panelOpen = false; }
            }
            // Steps by a whole 1.0, which for percentage types is 100 points: 0.1 shown as +10 %
            // becomes 1.1, shown as +110 %.
            case "adm:eff:inc" -> { if(entry!=null) entry.effectValue += 1.0; }
            // Decreasing stops at zero.
            case "adm:eff:dec" -> { if(entry!=null) entry.effectValue = Math.max(0.0, entry.effectValue - 1.0); }
            case "adm:eff:type" -> { if(entry!=null) cycleEffectType(entry); }
            case "adm:cost:add" -> {
                // New item costs default to 16 iron ingots.
                if (entry != null)
                    entry.costItems.add(new ResearchData.ItemCost("minecraft:iron_ingot", 16));
            }
            case "adm:cost:delunis" -> { if (entry!=null) entry.costUnios=0; }
            // Clears local progress only; the next applySync restores whatever the payload
            // carries.
            case "adm:reset" -> { doneIds.clear(); activeId=null; }
            // Actions carrying a suffix are matched here by prefix.
            default -> {
                if (action.startsWith("adm:cost:del:") && entry!=null) {
                    // The suffix is the row index written when the button was drawn.
                    int idx = Integer.parseInt(action.substring("adm:cost:del:".length()));
                    // The bounds check keeps a stale index from a previous frame from removing a
                    // wrong or missing row.
                    if (idx>=0&&idx<entry.costItems.size()) entry.costItems.remove(idx);
                }
                if (action.startsWith("adm:prereq:del:") && entry!=null) {
                    int idx = Integer.parseInt(action.substring("adm:prereq:del:".length()));
                    if (idx>=0&&idx<entry.prerequisites.size()) entry.prerequisites.remove(idx);
                }
                // Only toolbar buttons, which carry a null target, can add a node.
                if (action.startsWith("adm:add:") && target == null) {
                    String branch = action.substring("adm:add:".length());
                    adminAddNode(branch);
                }
            }
        }
        // Every action resets the panel scroll to the top.
        panelScroll = 0;
    }

    /**
     * Moves to the next EffectType constant by ordinal and wraps from the last to the first. A
     * null type counts as ordinal 0, so the first click sets the second constant.
     */
    private void cycleEffectType(ResearchData.ResearchEntry e) {
        ResearchData.EffectType[] vals = ResearchData.EffectType.values();
        int cur = e.effectType == null ? 0 : e.effectType.ordinal();
        e.effectType = vals[(cur + 1) % vals.length];
    }


    /**
     * Creates a placeholder entry, places it near its branch root, registers its icon and hash so
     * it is drawable and clickable at once, adds it to the client catalog and selects it.
     */
    private void adminAddNode(String branch) {
        ResearchData.ResearchEntry ne = new ResearchData.ResearchEntry();
        // The id combines the branch with the current millisecond time, so two adds in different
        // milliseconds get different ids.
        ne.id          = branch + "_" + System.currentTimeMillis();
        ne.displayName = "Nouvelle Recherche";
        ne.branch      = branch;
        ne.description = "Description.";
        ne.effectType  = ResearchData.EffectType.CUSTOM;
        ne.effectValue = 10.0;
        // 14,400,000 ms is four hours.
        ne.durationMs  = 14_400_000L;
        ne.costUnios   = 0;
        ne.costItems.add(new ResearchData.ItemCost("minecraft:iron_ingot", 16));
        int[] bl = LAYOUT.get(branch + "_root");
        // Without a "<branch>_root" layout the node is placed around canvas point (850, 400).
        int bx = bl != null ? bl[0] : 850, by = bl != null ? bl[1] : 400;
        // Random offset in [-80, 80) horizontally and [-60, 60) vertically, so several new nodes
        // rarely land on the same spot.
        LAYOUT.put(ne.id, new int[]{ bx + (int)(Math.random()*160-80), by + (int)(Math.random()*120-60), 20 });
        ICONS.put(ne.id, "❖");
        // Needed because init does not run again after the add, and clicks resolve through this
        // index.
        nodeIdByHash.put(ne.id.hashCode(), ne.id);
        // The catalog entry is added last, after its layout, icon and index entries are in place.
        data.addOrReplace(ne);
        selectedId  = ne.id;
        panelOpen   = true;
        panelScroll = 0;
    }

    @Override
    public boolean mouseReleased(double mx, double my, int btn) {
        // Any release ends panning, whichever button it was.
        isPanning = false;
        return super.mouseReleased(mx, my, btn);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int btn, double dx, double dy) {
        // Pans by the raw mouse delta, so the tree follows the cursor one to one at any zoom.
        if (isPanning && btn == 0) {
            panX += dx;
            panY += dy;
            return true;
        }
        return super.mouseDragged(mx, my, btn, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sdx, double sdy) {
        // Zone entre header et barre de statut
        if (my > HDR_H && my < height - SB_H) {
            // Dans le panneau → scroller contenu
            if (panelOpen && mx >= width - PANEL_W) {
                // Scrolling up (positive delta) moves the content up by 12 px per notch; the lower
                // bound is applied here, the upper one in drawPanel.
                panelScroll = Math.max(0, panelScroll - (int)(sdy * 12));
                return true;
            }
            // Dans le canvas → zoomer
            double old = scale;
            // Zoom steps by ×1.14 in and ×0.86 out; these are not exact inverses, so one step in
            // and one out leaves about 98 % of the original scale.
            double f = sdy > 0 ? 1.14 : 0.86;
            // Zoom stays between 0.18 and 2.6.
            scale = Math.max(0.18, Math.min(2.6, scale * f));
            // Keeps the canvas point under the cursor fixed: with mx 400, panX 100 and the scale
            // going from 1 to 1.14, panX becomes 400 - 300 × 1.14 = 58.
            panX = mx - (mx - panX) * (scale / old);
            panY = my - (my - panY) * (scale / old);
            return true;
        }
        return super.mouseScrolled(mx, my, sdx, sdy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // While the search box has focus every key goes to it, so typing F or R does not trigger
        // the shortcuts.
        if (searchBox != null && searchBox.isFocused())
            return super.keyPressed(key, scan, mods);
        // 70 is the GLFW code for F: re-fit the whole tree into view.
        if (key == 70) { fitView(); return true; }
        // 82 is the GLFW code for R: launch the selected research under the same canLaunch check
        // as the button.
        if (key == 82) {
            ResearchData.ResearchEntry e = data.find(selectedId).orElse(null);
            if (e != null && canLaunch(e))
                PacketDistributor.sendToServer(
                        new CivilisationNetwork.ResearchStartPayload(e.id));
            return true;
        }
        // 256 is GLFW Escape: the panel is closed and the key is passed on, so the default
        // handling still closes the screen.
        if (key == 256) {
            panelOpen = false;
            return super.keyPressed(key, scan, mods);
        }
        return super.keyPressed(key, scan, mods);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // HELPERS
    // ─────────────────────────────────────────────────────────────────────────

    private void fitView() {
        // Band height has an 80 px floor so the fit stays usable in tiny windows.
        int uh = Math.max(80, height - HDR_H - SB_H);
        // Fits 60 % of the canvas into the window: 854 × 480 gives min(854 / 1700, 422 / 1050) ×
        // 0.6 ≈ 0.241.
        scale = Math.max(0.18, Math.min(2.6,
                Math.min(width / (double) CW, uh / (double) CH) * 0.6));
        // Centres the canvas horizontally: (854 - 1700 × 0.241) / 2 ≈ 222.
        panX = (width - CW * scale) / 2.0;
        // Centres the canvas vertically inside the band below the header: 36 + (422 - 253) / 2 ≈
        // 120.
        panY = HDR_H + (uh - CH * scale) / 2.0;
    }

    /**
     * Canvas to screen mapping; sy uses the same formula vertically.
     */
    private int sx(int wx) { return (int)Math.round(panX + wx * scale); }
    private int sy(int wy) { return (int)Math.round(panY + wy * scale); }

    /**
     * Uses the fixed layout when present, otherwise places the entry on a grid from its tier and
     * branch index. Returns null only when the id is neither laid out nor in the catalog.
     */
    private int[] layout(String id) {
        int[] m = LAYOUT.get(id);
        if (m != null) return m;
        ResearchData.ResearchEntry e = data.find(id).orElse(null);
        if (e == null) return null;
        int t = tierOf(e), bi = branchIdx(e.branch);
        // Example: tier 2 in the branch with index 1 gives (700, 450) with size 20. A new array is
        // returned on every call.
        return new int[]{ 200 + t*250, 150 + bi*300, 20 };
    }

    /**
     * True when the balance covers costUnios and every prerequisite is done; item costs are not
     * part of this test.
     */
    private boolean canStart(ResearchData.ResearchEntry e) {
        if (e.costUnios > unios) return false;
        for (String p : e.prerequisites) if (!doneIds.contains(p)) return false;
        return true;
    }

    /**
     * Adds the conditions for actually starting: nothing running and this entry not already done.
     */
    private boolean canLaunch(ResearchData.ResearchEntry e) {
        return activeId == null && !doneIds.contains(e.id) && canStart(e);
    }

    /**
     * Example: durationMs 600,000 with 150,000 ms left gives 450,000 × 100 / 600,000 = 75; the
     * result is capped at 100.
     */
    private int activeProgress(ResearchData.ResearchEntry e) {
        long rem = Math.max(0, activeEndsAt - serverNow());
        return (int)Math.min(100, (Math.max(1,e.durationMs) - rem) * 100 / Math.max(1,e.durationMs));
    }

    /**
     * Example: synced with server time 1,000,000 and local time 5,000; at local time 8,000 this
     * returns 1,003,000.
     */
    private long serverNow() {
        return serverNowAtSync + (System.currentTimeMillis() - syncedAtMs);
    }

    /**
     * Tier is the longest prerequisite chain below the entry: no prerequisites is 0, and an entry
     * whose prerequisite itself depends on a root gets 2. Prerequisites not in the catalog are
     * ignored.
     */
    private int tierOf(ResearchData.ResearchEntry e) {
        if (e.prerequisites == null || e.prerequisites.isEmpty()) return 0;
        int max = 0;
        for (String p : e.prerequisites) {
            ResearchData.ResearchEntry pr = data.find(p).orElse(null);
            // Recurses once per prerequisite without caching, so the cost grows with the number of
            // paths in the prerequisite graph.
            if (pr != null) max = Math.max(max, 1 + tierOf(pr));
        }
        return max;
    }

    private boolean visible(String branch) {
        // "all" shows every branch; otherwise only the exact branch id matches.
        return "all".equals(filterBranch) || Objects.equals(filterBranch, branch);
    }

    /**
     * Builds a fresh list on every call, grouped in the order getBranches returns the branches;
     * render calls this several times per frame.
     */
    private List<ResearchData.ResearchEntry> allEntries() {
        List<ResearchData.ResearchEntry> out = new ArrayList<>();
        for (ResearchData.BranchMeta b : data.getBranches())
            out.addAll(data.getByBranch(b.id));
        return out;
    }

    /**
     * Branches are sorted by id, null ids sorting as the empty string, so the fallback grid rows
     * do not depend on catalog order. An unknown branch gets row 0.
     */
    private int branchIdx(String branch) {
        List<ResearchData.BranchMeta> bs = new ArrayList<>(data.getBranches());
        bs.sort(Comparator.comparing(b -> b.id == null ? "" : b.id));
        for (int i = 0; i < bs.size(); i++)
            if (Objects.equals(bs.get(i).id, branch)) return i;
        return 0;
    }

    /**
     * Ratio-style effects are shown as percentages: 0.15 becomes "+15%". The other types, and a
     * null type, are shown as the plain number.
     */
    private static String fmtVal(ResearchData.EffectType t, double v) {
        if (t == null) return fmtD(v);
        return switch (t) {
            case PRODUCTION_BONUS,UNIOS_BONUS,CAPTURE_SPEED,CAPTURE_RESIST,
                    FORTIFY_BONUS,DIPLOMACY_BONUS,QUEST_REWARD -> "+" + fmtD(v*100) + "%";
            default -> fmtD(v);
        };
    }

    /**
     * Values within 0.001 of a whole number print without decimals ("3"); others print with one
     * decimal using the root locale, so the separator is always a dot ("12.5").
     */
    private static String fmtD(double v) {
        return Math.abs(v - Math.rint(v)) < 0.001 ? String.valueOf((long)v) :
                String.format(Locale.ROOT, "%.1f", v);
    }

    /**
     * Examples: 45,000 gives "45s", 125,000 gives "2m 05s", 14,400,000 gives "4h 00m", and
     * 90,000,000 (25 h) gives "1j 1h". Zero or negative gives "Instantane".
     */
    private static String fmtMs(long ms) {
        if (ms <= 0) return "Instantane";
        long s = Math.max(0, ms / 1000L);
        if (s < 60)  return s + "s";
        long m = s/60;
        if (m < 60)  return m + "m " + String.format(Locale.ROOT, "%02d", s%60) + "s";
        long h = m/60;
        if (h < 24)  return h + "h " + String.format(Locale.ROOT, "%02d", m%60) + "m";
        return h/24 + "j " + h%24 + "h";
    }

    /**
     * Maps known item ids to a glyph for cost rows; null and unknown ids get the box glyph.
     */
    private static String itemIcon(String id) {
        if (id == null) return "📦";
        return switch (id) {
            case "minecraft:iron_ingot"      -> "🔩";
            case "minecraft:gold_ingot"      -> "🥇";
            case "minecraft:diamond"         -> "💮";
            case "minecraft:iron_block"      -> "🧱";
            case "minecraft:obsidian"        -> "■";
            case "minecraft:tnt"             -> "💣";
            case "minecraft:diamond_block"   -> "💮";
            case "minecraft:nether_star"     -> "⭐";
            case "minecraft:beacon"          -> "🗼";
            case "minecraft:netherite_ingot",
                 "minecraft:netherite_block" -> "▪";
            case "minecraft:coal"            -> "●";
            case "minecraft:gold_block"      -> "🥇";
            case "minecraft:spider_eye"      -> "👁";
            case "minecraft:ender_pearl"     -> "🟢";
            case "minecraft:golden_apple"    -> "🍏";
            case "minecraft:cobweb",
                 "minecraft:string"          -> "\ud83d\uddb8";
            case "minecraft:ladder"          -> "🪜";
            case "minecraft:iron_sword"      -> "⚔";
            case "minecraft:chest"           -> "📦";
            case "minecraft:carved_pumpkin"  -> "🎃";
            default                          -> "📦";
        };
    }

    // ── BranchStyle ───────────────────────────────────────────────────────────

    private record BranchStyle(String name, int col, int dark, int mid, int bgU, int bgP) {}

    /**
     * A null branch gets a blue style named "AUTRE". The three built-in branches get fixed
     * palettes, and any other id gets a colour derived from its hash.
     */
    private BranchStyle bstyle(String br) {
        if (br == null) return new BranchStyle("AUTRE", C_BLUE,
                C_BLUE_D, C_BLUE_MID, 0xFF002244, 0xFF001122);
        // Matching is case-insensitive, so "PROD" and "prod" share a style.
        return switch (br.toLowerCase(Locale.ROOT)) {
            case "prod"  -> new BranchStyle("PRODUCTION", C_GOLD,
                    C_GOLD_D, C_GOLD_MID, C_GOLD_D, 0xFF3A2A00);
            case "def"   -> new BranchStyle("DEFENSE/CAPTURE", C_RED,
                    C_RED_D, C_RED_MID, C_RED_D, 0xFF2A0000);
            case "boost" -> new BranchStyle("BONUS DE ZONE", C_GREEN,
                    C_GREEN_D, C_GREEN_MID, C_GREEN_D, 0xFF002200);
            default -> {
                // Only the low 8 bits of the hash are used, so different branch ids can end up
                // with the same colour.
                int h = br.hashCode() & 0xFF;
                // Each channel multiplies h by a different factor and keeps the low byte: h = 1
                // gives red 37, green 73 and blue 113, that is 0xFF254971.
                int col = 0xFF000000 | ((h*37&0xFF)<<16) | ((h*73&0xFF)<<8) | (h*113&0xFF);
                // The other tones are darkened copies of the same colour.
                yield new BranchStyle(br.toUpperCase(Locale.ROOT), col,
                        dk(col,0.5f), dk(col,0.3f), dk(col,0.4f), dk(col,0.65f));
            }
        };
    }

    // ── Minecraft-style UI primitives ─────────────────────────────────────────

    private void mcBorder(GuiGraphics g, int x, int y, int w, int h, int light, int dark) {
        // Two-pixel bevel with light on top and left, dark on bottom and right. The dark strips
        // are drawn last, so they take the bottom-left and top-right corners.
        g.fill(x,     y,     x+w,   y+2,   light);
        g.fill(x,     y,     x+2,   y+h,   light);
        g.fill(x,     y+h-2, x+w,   y+h,   dark);
        g.fill(x+w-2, y,     x+w,   y+h,   dark);
    }

    /**
     * One-pixel rectangle outline drawn inside the given bounds.
     */
    private void outline(GuiGraphics g, int x, int y, int w, int h, int col) {
        g.fill(x,     y,     x+w,   y+1,   col);
        g.fill(x,     y+h-1, x+w,   y+h,   col);
        g.fill(x,     y,     x+1,   y+h,   col);
        g.fill(x+w-1, y,     x+w,   y+h,   col);
    }

    /**
     * Draws only axis-aligned strokes: vertical when x1 == x2, otherwise horizontal at y1 from x1
     * to x2, with y2 unused. Thickness th spans th / 2 on each side plus one pixel: th 3 covers y1
     * - 1 to y1 + 1.
     */
    private void line(GuiGraphics g, int x1, int y1, int x2, int y2, int th, int col) {
        if (x1 == x2) g.fill(x1 - th/2, Math.min(y1,y2), x1 + th/2 + 1, Math.max(y1,y2) + 1, col);
        else          g.fill(Math.min(x1,x2), y1 - th/2, Math.max(x1,x2) + 1, y1 + th/2 + 1, col);
    }


    /**
     * Centred text with a black copy offset by one pixel down and right.
     */
    private void shadow(GuiGraphics g, String t, int cx, int cy, int col) {
        g.drawCenteredString(font, t, cx+1, cy+1, 0xFF000000);
        g.drawCenteredString(font, t, cx,   cy,   col);
    }

    // ── Utils ─────────────────────────────────────────────────────────────────
    private static boolean inR(double mx, double my, int x, int y, int w, int h) {
        // Both edges are included, so the hit area is w + 1 by h + 1 pixels.
        return mx >= x && mx <= x+w && my >= y && my <= y+h;
    }
    private static boolean offscreen(int x1,int y1,int x2,int y2) {
        // A segment counts as off screen when both ends are left of or above zero, or both are
        // past 3000 px to the right or below.
        return Math.max(x1,x2)<0||Math.min(x1,x2)>3000||Math.max(y1,y2)<0||Math.min(y1,y2)>3000;
    }
    /**
     * Half-open range: a row starting exactly at clipB is not drawn.
     */
    private static boolean inClip(int y, int clipT, int clipB) { return y >= clipT && y < clipB; }
    /**
     * Scales each RGB channel by f and keeps the alpha: 0xFFFFD700 at 0.45 gives red 114 and green
     * 96, that is 0xFF726000. Channels are clamped, so factors above 1 brighten without
     * overflowing into the next channel.
     */
    private static int dk(int c, float f) {
        return (c&0xFF000000)
                | (clamp((int)(((c>>16)&0xFF)*f))<<16)
                | (clamp((int)(((c>>8 )&0xFF)*f))<<8)
                | clamp((int)((c&0xFF)*f));
    }
    /**
     * Brightens by scaling with 1 + f: a channel of 0x44 with f 0.15 becomes 78 (0x4E).
     */
    private static int br(int c, float f) { return dk(c, 1f+f); }
    /**
     * Keeps the RGB of c and takes only the alpha byte of a.
     */
    private static int wa(int c, int a)   { return (a&0xFF000000)|(c&0xFFFFFF); }
    /**
     * Limits a channel value to 0 through 255.
     */
    private static int clamp(int v)        { return Math.max(0, Math.min(255, v)); }
    private static String safe(String s)   { return s == null ? "" : s; }
    /**
     * Approximates 6 px per character: maxW 250 allows 41 characters, and a longer string keeps
     * its first 39 followed by "..".
     */
    private String trunc(String s, int maxW) {
        if (s == null) return "";
        int mc = Math.max(1, maxW/6);
        return s.length() <= mc ? s : s.substring(0, mc-2) + "..";
    }
    /**
     * Keeps only the first two space-separated words: "Bonus de production avance" becomes "Bonus
     * de".
     */
    private static String shortLbl(String s) {
        if (s == null) return "";
        String[] w = s.split(" ");
        return w.length <= 2 ? s : w[0]+" "+w[1];
    }


}
