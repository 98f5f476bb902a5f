/*
 * Routes game events to the crate manager: clicks on linked blocks open or preview crates, linked
 * blocks are protected from breaking, and login and logout load and release per-player state.
 * Placing a crate takes two events. A right-click on an unlinked block while holding a crate item
 * records a pending link, and that player's next block placement consumes it and links the placed
 * position. Every handler that needs the CrateManager returns early when none exists, as before a
 * server starts and after it stops, and the server tick forwards to CrateManager.tick on every
 * second tick.
 */
package net.ixvatia.crate;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixvatia.IxvaTia;
import net.ixvatia.gui.CratePreviewScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = IxvaTia.MODID)
public class CrateListener {

    /**
     * Maps a player UUID to crateId|dimension between the right-click and the placement. Each
     * player has at most one pending link, and a newer click replaces the older one.
     */
    private static final Map<UUID, String> pendingCrateLink = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide()) return;
        // RightClickBlock fires once per hand, so handling only the main hand avoids acting twice
        // for one click.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        Player player = event.getEntity();
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        String dim = getDimension(level);

        CrateManager cm = IxvaTia.getCrateManager();
        if (cm == null) return;

        Crate crate = cm.getCrateByBlock(dim, pos);
        if (crate == null) {
            ItemStack held = player.getItemInHand(event.getHand());
            String crateId = Crate.getCrateIdFromItem(held);
            if (crateId != null) {
                // The event is left uncancelled here so the click goes ahead normally, letting the
                // held block be placed and reach onBlockPlaced.
                pendingCrateLink.put(player.getUUID(), crateId + "|" + dim);
            }
            return;
        }

        // Cancelling stops the block's own interaction, such as a chest opening its inventory, and
        // SUCCESS marks the click as handled.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        if (!(player instanceof ServerPlayer sp)) return;

        if (player.isCrouching()) {
            CratePreviewScreen.open(sp, crate);
        } else {
            cm.openCrate(sp, crate, null);
        }
    }

    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level level) || level.isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        // The pending entry is removed whatever happens next, so a failed link is not retried on a
        // later placement.
        String pending = pendingCrateLink.remove(player.getUUID());
        if (pending == null) return;

        // Splitting at the first bar gives the crate id and the dimension recorded at the click.
        // The placing level's dimension is only a fallback for entries without a bar.
        String[] parts = pending.split("\\|", 2);
        String crateId = parts[0];
        String dim    = parts.length > 1 ? parts[1] : getDimension(level);

        CrateManager cm = IxvaTia.getCrateManager();
        if (cm == null) return;

        Crate crate = cm.getCrate(crateId);
        // If the crate no longer exists when the block is placed, the block stays unlinked.
        if (crate == null) return;

        BlockPos placed = event.getPos();
        cm.linkBlock(crate, dim, placed);

        player.sendSystemMessage(Component.literal(
                "§a[Crates] §f" + crate.getDisplayName() + " §aplaced and linked at " + placed.toShortString() + "."));
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getLevel().isClientSide()) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        Player player = event.getEntity();
        Level level = event.getLevel();
        BlockPos pos = event.getPos();
        String dim = getDimension(level);

        CrateManager cm = IxvaTia.getCrateManager();
        if (cm == null) return;

        Crate crate = cm.getCrateByBlock(dim, pos);
        if (crate == null) return;

        // Cancelling keeps the left-click from starting to break the linked block.
        event.setCanceled(true);

        if (!(player instanceof ServerPlayer sp)) return;

        // Creative players remove the crate instead. The position is unlinked first, so it is no
        // longer a linked crate when destroyBlock removes the block without drops.
        if (player.isCreative()) {
            cm.unlinkBlock(dim, pos);
            level.destroyBlock(pos, false, player);
            sp.sendSystemMessage(Component.literal(
                    "§a[Crates] Coffre §f" + crate.getDisplayName() + " §adélié et cassé."));
            return;
        }

        if (player.isCrouching()) {
            CratePreviewScreen.open(sp, crate);
        } else {
            cm.openCrate(sp, crate, null);
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof Level level)) return;
        if (level.isClientSide()) return;

        CrateManager cm = IxvaTia.getCrateManager();
        if (cm == null) return;

        String dim = getDimension(level);
        Crate crate = cm.getCrateByBlock(dim, event.getPos());
        if (crate == null) return;

        // Every break of a linked block is cancelled, and the player, if there is one, is told
        // why.
        event.setCanceled(true);

        Player player = event.getPlayer();
        if (player != null) {
            player.sendSystemMessage(Component.literal(
                "§c[Crates] Ce bloc est un coffre lié, il ne peut pas être cassé."));
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Clearing the pending link at logout stops an earlier click from linking a block after
        // the player returns.
        pendingCrateLink.remove(player.getUUID());
        CrateManager cm = IxvaTia.getCrateManager();
        if (cm == null) return;
        // Cooldown and player data are released here and player data is loaded again by
        // onPlayerLogin, so in-memory per-player state follows the player's session.
        cm.getCooldowns().clearCooldown(player);
        cm.getPlayerData().unload(player.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        CrateManager cm = IxvaTia.getCrateManager();
        if (cm != null) cm.getPlayerData().load(player.getUUID());
    }

    /**
     * Static counter shared across all server ticks; only its parity matters.
     */
    private static int tickCounter = 0;

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        tickCounter++;
        // Skipping odd counts runs the crate tick every second server tick, which is 10 times per
        // second at the normal 20 ticks per second.
        if (tickCounter % 2 != 0) return;

        CrateManager cm = IxvaTia.getCrateManager();
        if (cm != null) {
            cm.tick(event.getServer());
        }
    }

    private static String getDimension(Level level) {
        // Gives the dimension id as a namespaced string such as minecraft:overworld, the same form
        // used as the prefix of encoded crate positions.
        return level.dimension().location().toString();
    }
}
