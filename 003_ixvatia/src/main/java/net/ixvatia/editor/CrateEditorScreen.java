package net.ixvatia.editor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.ixvatia.IxvaTia;
import net.ixvatia.crate.Crate;
import net.ixvatia.crate.CrateEffect;
import net.ixvatia.crate.CrateManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-crate editor screen (6 rows, 54 slots).
 *
 * <pre>
 *  Row 0 (0‑8):   filler
 *  Row 1 (9‑17):  ◄Back ░  ▣Icon ░  ◆Name ░  🗝Key ░  ✦Effect
 *  Row 2 (18‑26): ▣Mat  ░  📜Lore ░  ♦Rewards ░  ★Milestones ░  ░
 *  Row 3 (27‑35): Color ░  Rainbow ░  ░  ░  ░  ░  ░
 *  Row 4 (36‑44): color swatches
 *  Row 5 (45‑53): color swatches continued (45‑47) ░  💣Delete ░  ░  ░  ░
 * </pre>
 *
 * <h3>Slot job map</h3>
 * <ul>
 *   <li>9  — Back to crates list</li>
 *   <li>11 — Crate icon (needs an item in hand)</li>
 *   <li>13 — Edit display name</li>
 *   <li>15 — Set required key</li>
 *   <li>17 — Cycle particle effect</li>
 *   <li>18 — Set crate chest material (hold item in hand)</li>
 *   <li>20 — Edit lore (one line at a time)</li>
 *   <li>22 — Manage rewards</li>
 *   <li>24 — Manage milestones</li>
 *   <li>27 — Cycle hologram name color</li>
 *   <li>29 — Toggle rainbow hologram name</li>
 *   <li>36+ — Hologram name color swatches</li>
 *   <li>49 — Delete crate</li>
 * </ul>
 */
public class CrateEditorScreen extends AbstractContainerMenu {

    private final String crateId;
    private final SimpleContainer container;

    // Button slot indices
    private static final int SLOT_BACK      = 9;
    private static final int SLOT_ICON      = 11;
    private static final int SLOT_NAME      = 13;
    private static final int SLOT_KEY       = 15;
    private static final int SLOT_EFFECT    = 17;
    private static final int SLOT_MATERIAL  = 18;
    private static final int SLOT_LORE      = 20;
    private static final int SLOT_REWARDS   = 22;
    private static final int SLOT_MILESTONES = 24;
    private static final int SLOT_NAME_COLOR = 27; // color cycle button (row 3)
    private static final int SLOT_RAINBOW    = 29; // rainbow toggle
    private static final int SLOT_DELETE     = 49;

    /** Available Minecraft color codes for the hologram name. */
    private static final Object[][] COLORS = {
        {"§f",  "§fWhite",      Items.WHITE_WOOL},
        {"§e",  "§eYellow",     Items.YELLOW_WOOL},
        {"§6",  "§6Gold",       Items.ORANGE_WOOL},
        {"§c",  "§cRed",        Items.RED_WOOL},
        {"§d",  "§dPink",       Items.PINK_WOOL},
        {"§5",  "§5Purple",     Items.PURPLE_WOOL},
        {"§9",  "§9Blue",       Items.BLUE_WOOL},
        {"§b",  "§bAqua",       Items.CYAN_WOOL},
        {"§a",  "§aGreen",      Items.GREEN_WOOL},
        {"§2",  "§2Dark Green", Items.GREEN_WOOL},
        {"§8",  "§8Dark Gray",  Items.GRAY_WOOL},
        {"",    "§7Default",    Items.PAPER},
    };

    public CrateEditorScreen(int id, Inventory inv, @NotNull String crateId) {
        super(MenuType.GENERIC_9x6, id);
        this.crateId   = crateId;
        this.container = new SimpleContainer(54);
        buildContent();
        for (int i = 0; i < 54; i++) {
            // Slot positions use an 18 px, 9-column grid, as in the other editor screens.
            addSlot(new LockedSlot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        }
    }

    private void buildContent() {
        // Every slot gets a filler first, so only the buttons set below differ. If the crate is
        // gone, the whole grid stays filler and the next click goes back to the list.
        for (int i = 0; i < 54; i++) {
            container.setItem(i, GuiHelper.filler());
        }

        Crate crate = getCrate();
        if (crate == null) return;

        // Back
        container.setItem(SLOT_BACK, GuiHelper.backButton());

        // Icon (show current)
        ItemStack icon = crate.createItem();
        GuiHelper.lored(icon, "§7Click to change with item in hand.");
        container.setItem(SLOT_ICON, icon);

        // Name
        container.setItem(SLOT_NAME, GuiHelper.make(Items.NAME_TAG,
                "§eDisplay Name",
                "§7Current: §f" + crate.getDisplayName(), "",
                "§eClick to change."));

        // Key
        String keyDisplay = crate.requiresKey() ? crate.getKeyId() : "§7None";
        container.setItem(SLOT_KEY, GuiHelper.make(Items.TRIPWIRE_HOOK,
                "§bRequired Key",
                "§7Current: §f" + keyDisplay, "",
                "§eLeft-click to set.", "§eRight-click to clear."));

        // Effect
        container.setItem(SLOT_EFFECT, GuiHelper.make(Items.BLAZE_POWDER,
                "§dParticle Effect",
                "§7Current: §f" + crate.getEffectType(), "",
                "§eClick to cycle effect."));

        // Chest material
        container.setItem(SLOT_MATERIAL, GuiHelper.make(Items.CHEST,
                "§aCrate Material",
                "§7Current: §f" + crate.getMaterial(), "",
                "§eClick to change with item in hand."));

        // Lore
        String lorePreview = crate.getLore().isEmpty() ? "§7None" : "§f" + crate.getLore().size() + " lines";
        container.setItem(SLOT_LORE, GuiHelper.make(Items.WRITABLE_BOOK,
                "§eLore",
                "§7Current: " + lorePreview, "",
                "§eClick to edit (one line at a time)."));

        // Rewards
        container.setItem(SLOT_REWARDS, GuiHelper.make(Items.CHEST,
                "§6Rewards §7(" + crate.getRewards().size() + ")",
                "§7Manage rewards for this crate.", "",
                "§eClick to open."));

        // Milestones
        container.setItem(SLOT_MILESTONES, GuiHelper.make(Items.BOOK,
                "§5Milestones §7(" + crate.getMilestones().size() + ")",
                "§7Reward players after N openings.", "",
                "§eClick to open."));

        // Color selector — show current color as label on one button,
        // then colored wool blocks for selection starting at slot 36.
        String currentColor = crate.getNameColor();
        // These defaults are shown when the stored color matches no row in COLORS.
        String colorLabel = "§7Default (none)";
        Item woolItem = Items.PAPER;
        for (Object[] c : COLORS) {
            if (c[0].equals(currentColor)) {
                colorLabel = (String) c[1];
                woolItem   = (Item) c[2];
                break;
            }
        }
        ItemStack colorStack = new ItemStack(woolItem);
        colorStack.set(DataComponents.CUSTOM_NAME,
                Component.literal("§eHologram Color"));
        GuiHelper.lored(colorStack,
                "§7Current: " + colorLabel, "",
                "§eLeft-click §7→ next color",
                "§eRight-click §7→ prev color", "",
                "§8(ignored if Rainbow is ON)");
        container.setItem(SLOT_NAME_COLOR, colorStack);

        // Rainbow toggle
        boolean rainbow = crate.isRainbowName();
        ItemStack rainbowStack = new ItemStack(rainbow ? Items.PRISMARINE_SHARD : Items.CLAY_BALL);
        rainbowStack.set(DataComponents.CUSTOM_NAME,
                Component.literal(rainbow
                        ? "§a§lRainbow: ON" : "§7Rainbow: OFF"));
        GuiHelper.lored(rainbowStack,
                rainbow ? "§7The hologram cycles through all colors." : "§7Click to enable rainbow animation.",
                "", "§eClick to toggle.");
        container.setItem(SLOT_RAINBOW, rainbowStack);

        // Color swatches from slot 36 onward — visual shortcut
        for (int i = 0; i < COLORS.length; i++) {
            Object[] c = COLORS[i];
            String code  = (String) c[0];
            String label = (String) c[1];
            Item   wool  = (Item) c[2];
            ItemStack square = new ItemStack(wool);
            boolean selected = code.equals(currentColor);
            square.set(DataComponents.CUSTOM_NAME,
                    Component.literal((selected ? "§a▶ " : "") + label + (selected ? " §a◀" : "")));
            if (selected) {
                GuiHelper.lored(square, "§a✔ Currently selected");
            }
            // Swatch i goes in slot 36 + i, the same mapping that clicked() reverses with slotId -
            // 36.
            container.setItem(36 + i, square);
        }

        // Danger: Delete
        container.setItem(SLOT_DELETE, GuiHelper.make(Items.BARRIER,
                "§cDelete Crate",
                "§7This will permanently delete this crate.",
                "§7All linked blocks will be unlinked.", "",
                "§cClick to delete."));
    }

    public static void open(@NotNull ServerPlayer player, @NotNull String crateId) {
        // Screens are refreshed by reopening this menu, which rebuilds buildContent() from the
        // current crate state, rather than by editing the open container.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new CrateEditorScreen(id, inv, crateId),
                Component.literal("§8» §6Edit Crate: §f" + crateId)
        ));
    }

    @Override
    public void clicked(int slotId, int button, @NotNull ClickType type, @NotNull Player player) {
        // Only server-side players are handled. Every later branch needs a ServerPlayer to send
        // messages and open menus.
        if (!(player instanceof ServerPlayer sp)) return;
        Crate crate = getCrate();
        CrateManager cm = IxvaTia.getCrateManager();
        // If the crate was deleted or the manager is not ready, any click returns to the list
        // instead of acting on a missing crate.
        if (crate == null || cm == null) {
            CratesListScreen.open(sp);
            return;
        }

        if (slotId == SLOT_BACK) {
            CratesListScreen.open(sp);

        } else if (slotId == SLOT_ICON || slotId == SLOT_MATERIAL) {
            ItemStack held = sp.getMainHandItem();
            if (held.isEmpty()) {
                sp.sendSystemMessage(Component.literal("§c[Editor] Hold an item in your main hand first."));
                return;
            }
            // This is the namespaced item id, e.g. "minecraft:chest" for a held chest. The icon is
            // the crate item, made from the material, so both buttons set it.
            String mat = getResourceLocation(held);
            crate.setMaterial(mat);
            cm.saveCrate(crate);
            open(sp, crateId);

        } else if (slotId == SLOT_NAME) {
            sp.closeContainer();
            sp.sendSystemMessage(Component.literal("§e[Editor] Type the new display name (use & for colors):"));
            EditorManager.awaitInput(sp, input -> {
                crate.setDisplayName(input);
                cm.saveCrate(crate);
                applyColorToHologram(crate, cm);
                sp.sendSystemMessage(Component.literal("§a[Editor] Name updated!"));
                open(sp, crateId);
            });

        } else if (slotId == SLOT_KEY) {
            // A plain right-click clears the key right away. Every other click, including
            // shift-clicks, asks for a key in chat.
            if (type == ClickType.PICKUP && button == 1) {
                crate.setKeyId("");
                cm.saveCrate(crate);
                open(sp, crateId);
            } else {
                sp.closeContainer();
                sp.sendSystemMessage(Component.literal("§e[Editor] Type the key ID to require (or 'none' to clear):"));
                EditorManager.awaitInput(sp, input -> {
                    // "none" in any case clears the key. Any other input is stored in lower case.
                    crate.setKeyId(input.equalsIgnoreCase("none") ? "" : input.toLowerCase());
                    cm.saveCrate(crate);
                    sp.sendSystemMessage(Component.literal("§a[Editor] Key requirement updated!"));
                    open(sp, crateId);
                });
            }

        } else if (slotId == SLOT_EFFECT) {
            // If the stored effect matches no type, current stays 0 and the click selects
            // types[1]. With a single type, % 1 keeps index 0.
            CrateEffect.Type[] types = CrateEffect.Type.values();
            int current = 0;
            for (int i = 0; i < types.length; i++) {
                if (types[i].name().equalsIgnoreCase(crate.getEffectType())) { current = i; break; }
            }
            crate.setEffectType(types[(current + 1) % types.length].name());
            cm.saveCrate(crate);
            // Saving is followed by a full reload before the screen is rebuilt.
            cm.load();
            open(sp, crateId);

        } else if (slotId == SLOT_LORE) {
            sp.closeContainer();
            sp.sendSystemMessage(Component.literal("§e[Editor] Type a lore line (or 'clear' to reset):"));
            EditorManager.awaitInput(sp, input -> {
                if (input.equalsIgnoreCase("clear")) {
                    crate.setLore(new ArrayList<>());
                } else {
                    // The stored lore is copied into a new list, then one line is appended and the
                    // whole list is written back.
                    List<String> lore = new ArrayList<>(crate.getLore());
                    lore.add(input);
                    crate.setLore(lore);
                }
                cm.saveCrate(crate);
                sp.sendSystemMessage(Component.literal("§a[Editor] Lore updated!"));
                open(sp, crateId);
            });

        } else if (slotId == SLOT_REWARDS) {
            RewardsListScreen.open(sp, crateId);

        } else if (slotId == SLOT_MILESTONES) {
            MilestonesScreen.open(sp, crateId);

        } else if (slotId == SLOT_NAME_COLOR) {
            // Cycle color forwards on left-click, backwards on right-click
            int currentIdx = 0;
            String current = crate.getNameColor();
            for (int i = 0; i < COLORS.length; i++) {
                if (COLORS[i][0].equals(current)) { currentIdx = i; break; }
            }
            int next;
            if (button == 1) { // right-click → back
                // Adding COLORS.length keeps the index non-negative. From index 0, a right-click
                // gives (0 - 1 + 12) % 12 = 11, the last row. A color not found in COLORS counts
                // as index 0.
                next = (currentIdx - 1 + COLORS.length) % COLORS.length;
            } else {           // left-click → forward
                next = (currentIdx + 1) % COLORS.length;
            }
            crate.setNameColor((String) COLORS[next][0]);
            // Rainbow is turned off before applyColorToHologram, which returns early while rainbow
            // is on. In the other order, no rebuild would happen.
            crate.setRainbowName(false); // turn off rainbow when a solid color is selected
            cm.saveCrate(crate);
            applyColorToHologram(crate, cm);
            open(sp, crateId);

        } else if (slotId == SLOT_RAINBOW) {
            boolean newValue = !crate.isRainbowName();
            crate.setRainbowName(newValue);
            // Turning rainbow off leaves the color empty, which matches the COLORS row with an
            // empty code. While rainbow is on, the crate manager tick recolours the holograms.
            if (newValue) crate.setNameColor(""); // clear static color when rainbow is on
            cm.saveCrate(crate);
            applyColorToHologram(crate, cm);
            sp.sendSystemMessage(Component.literal(newValue
                    ? "§a[Editor] Rainbow §lON§a! Hologram will cycle colors."
                    : "§7[Editor] Rainbow §cOFF§7."));
            open(sp, crateId);

        } else if (slotId >= 36 && slotId < 36 + COLORS.length) {
            // Direct color swatch click
            int idx = slotId - 36;
            crate.setNameColor((String) COLORS[idx][0]);
            // As with the cycle button, rainbow must be off before the hologram rebuild or it is
            // skipped.
            crate.setRainbowName(false); // turn off rainbow when a static color is selected
            cm.saveCrate(crate);
            applyColorToHologram(crate, cm);
            open(sp, crateId);

        } else if (slotId == SLOT_DELETE) {
            ConfirmScreen.open(sp,
                    "§cDelete crate '§f" + crateId + "§c'?",
                    () -> {
                        // Unlink all blocks
                        new ArrayList<>(crate.getLinkedPositions()).forEach(posKey -> {
                            // Each position key is split into the level key and x, y, z. Keys with
                            // fewer than four parts or non-numeric coordinates are skipped silently.
                            String[] p = posKey.split(Crate.POS_SPLIT);
                            if (p.length >= 4) {
                                try {
                                    cm.unlinkBlock(p[0], new BlockPos(
                                            Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3])));
                                } catch (NumberFormatException ignored) {}
                            }
                        });
                        // Delete file and reload
                        Path file = sp.getServer().getServerDirectory()
                                .resolve("config").resolve("ixvatia").resolve("crates").resolve(crateId + ".json");
                        // A missing file is not an error. Other I/O failures are reported and the
                        // crate stays, unlinked.
                        try { Files.deleteIfExists(file); } catch (IOException e) {
                            sp.sendSystemMessage(Component.literal("§c[Editor] Could not delete the crate file: " + e.getMessage()));
                            open(sp, crateId);
                            return;
                        }
                        // Blocks are unlinked before this reload, while the captured crate still
                        // lists its positions.
                        cm.load();
                        sp.sendSystemMessage(Component.literal("§a[Editor] Crate '§f" + crateId + "§a' deleted."));
                        CratesListScreen.open(sp);
                    },
                    () -> open(sp, crateId)
            );
        }
    }

    /**
     * Rebuilds all holograms so the new color state is shown.
     * Does nothing while the crate uses the rainbow name.
     */
    private static void applyColorToHologram(@NotNull Crate crate, @NotNull CrateManager cm) {
        // The color state is only applied to holograms when rainbow is off. Callers that pick a
        // static color must clear rainbow first.
        if (crate.isRainbowName()) return;
        // All holograms are rebuilt, not only this crate's.
        cm.getHologramManager().rebuildAll(cm);
    }


    @Nullable
    private Crate getCrate() {
        var cm = IxvaTia.getCrateManager();
        // The crate is fetched by id on every call, so after a reload or delete this returns the
        // current instance or null.
        return cm != null ? cm.getCrate(crateId) : null;
    }

    /** Returns the namespaced resource location string for an ItemStack. */
    private static String getResourceLocation(ItemStack stack) {
        return BuiltInRegistries.ITEM
                .getKey(stack.getItem()).toString();
    }

    @Override public boolean stillValid(@NotNull Player p) { return true; }
    /**
     * Shift-clicks move nothing, since every slot is locked.
     */
    @Override @NotNull public ItemStack quickMoveStack(@NotNull Player p, int i) { return ItemStack.EMPTY; }

    private static class LockedSlot extends Slot {
        LockedSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPlace(@NotNull ItemStack s)   { return false; }
        @Override public boolean mayPickup(@NotNull Player p) { return false; }
    }
}
