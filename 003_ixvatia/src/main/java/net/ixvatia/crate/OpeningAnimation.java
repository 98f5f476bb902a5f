package net.ixvatia.crate;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.ixvatia.gui.SpinnerScreen;
import net.ixvatia.reward.Reward;
import net.ixvatia.reward.WeightedRandom;
import net.ixvatia.util.ItemStackHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;

import org.jetbrains.annotations.NotNull;

/**
 * Orchestrates the 3-phase crate opening animation for a single player.
 *
 * <h3>Phases</h3>
 * <ol>
 *   <li><b>Fast (ticks 0–40)</b> — scroll every 2 ticks, bright sounds</li>
 *   <li><b>Slow (ticks 41–80)</b> — decelerates from 4→10 ticks per scroll</li>
 *   <li><b>Reveal (ticks 81–120)</b> — winner centered, firework, auto-close</li>
 * </ol>
 *
 * <p>The GUI never closes early — players are held inside until the animation
 * finishes or they press ESC. Rewards are granted at the start of the reveal
 * phase, or immediately if the player closes the menu before that.
 */
public class OpeningAnimation {

    // ── Timing ────────────────────────────────────────────────────────────────
    private static final int FAST_END = 40;
    private static final int SLOW_END = 80;
    private static final int REVEAL_END = 120;

    // ── State ─────────────────────────────────────────────────────────────────
    private final ServerPlayer player;
    private final Crate crate;
    private final Reward actualReward;
    private final List<Reward> pool;
    private final SimpleContainer spinContainer;
    private final List<ItemStack> spinBuffer = new ArrayList<>();
    private final Runnable onReveal;

    private int tick = 0;
    private boolean done = false;
    private boolean menuOpened = false;
    private boolean revealed = false;
    private boolean fireworkDone = false;

    // Grace period: ticks to wait after opening the menu before checking if it's been closed
    private static final int MENU_GRACE_TICKS = 5;

    public OpeningAnimation(@NotNull ServerPlayer player,
            @NotNull Crate crate,
            @NotNull Reward actualReward,
            @NotNull Runnable onReveal) {
        this.player = player;
        this.crate = crate;
        this.actualReward = actualReward;
        this.onReveal = onReveal;
        // The pool is a copy, so adding the fallback never touches the crate's own list. An empty
        // crate still spins, showing only the actual reward.
        this.pool = new ArrayList<>(crate.getRewards());
        if (pool.isEmpty())
            pool.add(actualReward);
        // Three rows of nine: filler at 0–8 and 18–26, and the spin lane at 9–17.
        this.spinContainer = new SimpleContainer(27);

        // Both run before the menu opens, so the client's first frame is already filled.
        initLayout();
        initSpinBuffer();
    }

    // ── Tick ──────────────────────────────────────────────────────────────────

    /**
     * Call once per server tick.
     *
     * @return {@code true} if still running, {@code false} when complete.
     */
    public boolean tick() {
        if (done)
            return false;
        // Incremented before any check, so the first call runs as tick 1 and each phase bound
        // below includes its own value.
        tick++;

        // Open GUI on the first tick
        if (!menuOpened) {
            // The menu is built on spinContainer itself, so every later setItem here shows in the
            // open screen.
            openMenu();
            menuOpened = true;
        }

        // After opening the menu, skip tick processing for the first grace period
        // so the client has time to load the new container before our checks fire
        if (menuOpened && tick > MENU_GRACE_TICKS) {
            // If player pressed Escape (or otherwise closed the menu), grant and finish immediately
            if (!(player.containerMenu instanceof SpinnerScreen)) {
                // Closing before the reveal grants right away, with no reveal message. Closing
                // after it grants nothing more, since revealed is already set.
                grantIfNeeded();
                done = true;
                return false;
            }
        }

        if (tick <= FAST_END) {
            // Phase 1 — fast spin every 2 ticks
            if (tick % 2 == 0) {
                scroll();
                playTick(1.5f);
            }
        } else if (tick <= SLOW_END) {
            // Phase 2 — decelerate from every 4 ticks to every 10 ticks, pitch falling
            int t = tick - FAST_END;
            // t runs 1–40, giving an interval of 4 at t = 1, 7 at t = 20 and 10 at t = 40. The
            // modulo is taken on the absolute tick, so scrolls fall where tick is a multiple of
            // the current interval.
            int interval = 4 + (int) ((t / 40.0) * 6);
            if (tick % interval == 0) {
                scroll();
                // Pitch falls linearly from about 1.38 at t = 1 to 0.5 at t = 40.
                playTick(1.4f - (t / 40.0f) * 0.9f);
            }
        } else if (!revealed) {
            // Phase 3 onset — show the result
            showReveal();
            // showReveal grants through grantIfNeeded, which only runs while revealed is false.
            // This flag must therefore be set after that call, not before it.
            revealed = true;
        } else if (!fireworkDone && tick == 85) {
            spawnFirework(player.serverLevel(), player.blockPosition());
            fireworkDone = true;
        } else if (tick >= REVEAL_END) {
            // Phase 3 end — close the GUI (reward already granted in showReveal)
            player.closeContainer();
            // The reward was granted at tick 81. Returning here skips the broadcast, since the
            // menu is closed.
            done = true;
            return false;
        }

        // Push dirty slot changes to client this tick
        if (player.containerMenu instanceof SpinnerScreen ss)
            ss.broadcastChanges();

        return true;
    }

    public boolean isDone() {
        return done;
    }

    public @NotNull ServerPlayer getPlayer() {
        return player;
    }

    // ── GUI opening ───────────────────────────────────────────────────────────

    private void openMenu() {
        // The title is built once, when the menu opens.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new SpinnerScreen(id, inv, spinContainer),
                Component.literal("§8Opening: " + ItemStackHelper.colorize(crate.getDisplayName()))));
    }

    // ── Layout ────────────────────────────────────────────────────────────────

    /**
     * Initialise row layout:
     * - Row 0 (0–8): top filler — arrow "▼" points DOWN at winner slot beneath
     * - Row 1 (9–17): SPIN ROW — scrolling items, winner lane at slot 13
     * - Row 2 (18–26): bottom filler — arrow "▲" points UP at winner slot above
     */
    private void initLayout() {
        // Each slot gets its own copy, so no two slots hold the same stack instance.
        ItemStack filler = makeFiller();
        for (int i = 0; i < 9; i++)
            spinContainer.setItem(i, filler.copy());
        for (int i = 18; i < 27; i++)
            spinContainer.setItem(i, filler.copy());

        // Arrows centered in spin lane (slot 13) — above and below
        spinContainer.setItem(4, makeArrow("§e▼ §fWINNER §e▼"));
        // Slots 4 and 22 flank slot 13 in a nine-wide grid (13 − 9 = 4, 13 + 9 = 22).
        spinContainer.setItem(22, makeArrow("§e▲ §fWINNER §e▲"));
    }

    private void initSpinBuffer() {
        // Exactly nine entries, one per lane slot; writeBuffer reads indexes 0–8.
        for (int i = 0; i < 9; i++)
            spinBuffer.add(randomItem());
        writeBuffer();
    }

    private void scroll() {
        // Dropping the head shifts every item one slot left, and the new pick enters at slot 17.
        // This keeps the buffer at nine.
        spinBuffer.remove(0);
        spinBuffer.add(randomItem());
        writeBuffer();
    }

    private void writeBuffer() {
        for (int i = 0; i < 9; i++)
            spinContainer.setItem(9 + i, spinBuffer.get(i));
    }

    // ── Reveal ────────────────────────────────────────────────────────────────

    private void showReveal() {
        // Fill the spin row with gold panes (no clutter)
        ItemStack gold = makeGoldFiller();
        // The gold fill comes first because slots 12, 13 and 14 are overwritten right after.
        for (int i = 9; i <= 17; i++)
            spinContainer.setItem(i, gold.copy());

        // Winner centered at slot 13 (spin lane center)
        spinContainer.setItem(13, actualReward.createPreviewItem());

        // Clean arrows pointing INWARD at the winner
        spinContainer.setItem(12, makeArrow("§e▶")); // left of center
        spinContainer.setItem(14, makeArrow("§e◀")); // right of center

        // Color-coded reward name above and below
        spinContainer.setItem(4, makeArrow("§a✔ §f" + ItemStackHelper.colorize(actualReward.getDisplayName())));
        // Replaces the WINNER arrows in slots 4 and 22 with the reward's name.
        spinContainer.setItem(22, makeArrow("§a✔ §f" + ItemStackHelper.colorize(actualReward.getDisplayName())));

        // Sound + chat
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0f, 1.0f);
        player.sendSystemMessage(Component.literal(
                "§6[Crates] §eYou opened §f" + ItemStackHelper.colorize(crate.getDisplayName()) +
                        " §eand won: §f" + ItemStackHelper.colorize(actualReward.getDisplayName()) + "§e!"));

        // Grant reward immune to premature close
        grantIfNeeded();
    }

    // ── Reward grant ──────────────────────────────────────────────────────────

    /** Grant the reward and mark as revealed, exactly once. */
    private void grantIfNeeded() {
        // Shared by the early-close path and the reveal, so onReveal runs at most once per
        // animation.
        if (!revealed) {
            revealed = true;
            onReveal.run();
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void playTick(float pitch) {
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.PLAYERS, 0.3f, pitch);
    }

    private ItemStack randomItem() {
        // A null pick shows a filler pane instead.
        Reward r = WeightedRandom.pick(pool);
        return r != null ? r.createPreviewItem() : makeFiller();
    }

    private static ItemStack makeFiller() {
        ItemStack s = new ItemStack(Items.GRAY_STAINED_GLASS_PANE);
        // A single-space name hides the pane's item name on hover.
        s.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        return s;
    }

    private static ItemStack makeGoldFiller() {
        ItemStack s = new ItemStack(Items.YELLOW_STAINED_GLASS_PANE);
        s.set(DataComponents.CUSTOM_NAME, Component.literal(" "));
        return s;
    }

    private static ItemStack makeArrow(String label) {
        ItemStack s = new ItemStack(Items.ARROW);
        s.set(DataComponents.CUSTOM_NAME, Component.literal(label));
        return s;
    }

    private static void spawnFirework(ServerLevel level, BlockPos pos) {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        // Random shape, one random colour and one fade colour below 0xFFFFFF, and random trail and
        // twinkle flags.
        FireworkExplosion exp = new FireworkExplosion(
                FireworkExplosion.Shape.values()[rng.nextInt(FireworkExplosion.Shape.values().length)],
                IntArrayList.of(rng.nextInt(0xFFFFFF)), IntArrayList.of(rng.nextInt(0xFFFFFF)),
                rng.nextBoolean(), rng.nextBoolean());
        ItemStack rocket = new ItemStack(Items.FIREWORK_ROCKET);
        // Flight duration is 1 or 2.
        rocket.set(DataComponents.FIREWORKS, new Fireworks(1 + rng.nextInt(2), List.of(exp)));
        // The offsets put the rocket at the block's centre, one block up.
        level.addFreshEntity(new FireworkRocketEntity(level,
                pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, rocket));
    }
}
