/*
 * Builds the /crates command tree on a Brigadier dispatcher and sends each subcommand to a static
 * handler in this class. Every node is gated by a Permissions.has check, and crate or key id
 * arguments get tab suggestions drawn from the live managers. Handlers fetch CrateManager and
 * KeyManager from IxvaTia's static getters on every call, so a null manager turns into an error
 * message rather than an exception. Each handler returns 1 when the command did its work and 0
 * after reporting an error. The class keeps no state of its own: crates, keys, player data and
 * editor input all live in the managers it calls.
 */
package net.ixvatia.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.function.Consumer;

import net.ixvatia.IxvaTia;
import net.ixvatia.crate.Crate;
import net.ixvatia.crate.CrateEffect;
import net.ixvatia.crate.CrateManager;
import net.ixvatia.data.PlayerCrateData;
import net.ixvatia.editor.EditorMainScreen;
import net.ixvatia.editor.EditorManager;
import net.ixvatia.gui.CratePreviewScreen;
import net.ixvatia.key.CrateKey;
import net.ixvatia.key.KeyManager;
import net.ixvatia.util.Permissions;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

/**
 * Static-only holder for the command tree and its handlers; register is the only entry point, and
 * the handlers are reachable only through the nodes it builds.
 */
public class CratesCommand {

    /**
     * Attaches the whole tree in one dispatcher.register call, so running it a second time on the
     * same dispatcher merges the same literals into the existing "crates" node. Optional trailing
     * arguments such as amount or player are extra child nodes, each with its own executes, and
     * the handler is told which branch ran through its arguments or a fixed amount.
     */
    public static void register(@NotNull CommandDispatcher<CommandSourceStack> dispatcher) {
        // A node's requires applies on top of every parent's. Any subcommand needs
        // ixvatia.list first, and "give key" needs both ixvatia.give.crate and
        // ixvatia.give.key.
        dispatcher.register(
                Commands.literal("crates")
                        .requires(src -> Permissions.has(src, "ixvatia.list")) // base node

                        // /crates give <player> crate <crateId> [amount]   — physical crate item
                        // /crates give <player> key <keyId> [amount]        — physical key item
                        .then(Commands.literal("give")
                                .requires(src -> Permissions.has(src, "ixvatia.give.crate"))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.literal("crate")
                                                .then(Commands.argument("crateId", StringArgumentType.word())
                                                        .suggests((ctx, builder) -> {
                                                            // Suggestions are only hints: with no CrateManager
                                                            // the list is simply empty, and the handler still
                                                            // looks the typed id up and rejects unknown ones.
                                                            CrateManager cm = IxvaTia.getCrateManager();
                                                            if (cm != null) cm.getCrates().forEach(c -> builder.suggest(c.getId()));
                                                            return builder.buildFuture();
                                                        })
                                                        .executes(ctx -> giveCrate(ctx, 1))
                                                        .then(Commands.argument("amount", IntegerArgumentType.integer(1, 64))
                                                                .executes(ctx -> giveCrate(ctx, IntegerArgumentType.getInteger(ctx, "amount"))))))
                                        .then(Commands.literal("key")
                                                .requires(src -> Permissions.has(src, "ixvatia.give.key"))
                                                .then(Commands.argument("keyId", StringArgumentType.word())
                                                        .suggests((ctx, builder) -> {
                                                            // Offers every key, physical or virtual; giveKey
                                                            // itself refuses virtual ones and points to givevkey
                                                            // instead.
                                                            KeyManager km = IxvaTia.getKeyManager();
                                                            if (km != null) km.getKeys().forEach(k -> builder.suggest(k.getId()));
                                                            return builder.buildFuture();
                                                        })
                                                        .executes(ctx -> giveKey(ctx, 1))
                                                        .then(Commands.argument("amount", IntegerArgumentType.integer(1, 64))
                                                                .executes(ctx -> giveKey(ctx, IntegerArgumentType.getInteger(ctx, "amount"))))))
                                )
                        )

                        // /crates open <player> <crateId>  — force-opens the crate for a player
                        .then(Commands.literal("open")
                                .requires(src -> Permissions.has(src, "ixvatia.open"))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("crateId", StringArgumentType.word())
                                                .suggests((ctx, builder) -> {
                                                    CrateManager cm = IxvaTia.getCrateManager();
                                                    if (cm != null) cm.getCrates().forEach(c -> builder.suggest(c.getId()));
                                                    return builder.buildFuture();
                                                })
                                                .executes(CratesCommand::openCrate)))
                        )

                        // /crates preview <crateId> [player]
                        .then(Commands.literal("preview")
                                .requires(src -> Permissions.has(src, "ixvatia.preview"))
                                .then(Commands.argument("crateId", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // The player argument is optional here: without it the
                                            // caller previews the crate themself, and with it the
                                            // preview opens on the named player's screen.
                                            CrateManager cm = IxvaTia.getCrateManager();
                                            if (cm != null) cm.getCrates().forEach(c -> builder.suggest(c.getId()));
                                            return builder.buildFuture();
                                        })
                                        .executes(CratesCommand::previewCrate)
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(CratesCommand::previewCrateForPlayer)))
                        )

                        // /crates link <crateId>   — link the block next to the player in the facing direction
                        .then(Commands.literal("link")
                                .requires(src -> Permissions.has(src, "ixvatia.link"))
                                .then(Commands.argument("crateId", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // The crate id is checked against CrateManager when
                                            // the command runs; the block position comes from
                                            // where the caller stands, not from an argument.
                                            CrateManager cm = IxvaTia.getCrateManager();
                                            if (cm != null) cm.getCrates().forEach(c -> builder.suggest(c.getId()));
                                            return builder.buildFuture();
                                        })
                                        .executes(CratesCommand::linkBlock))
                        )

                        // /crates unlink   — unlink the block next to the player in the facing direction
                        .then(Commands.literal("unlink")
                                .requires(src -> Permissions.has(src, "ixvatia.unlink"))
                                .executes(CratesCommand::unlinkBlock)
                        )

                        // /crates givevkey <player> <keyId> [amount]  — gives virtual key
                        .then(Commands.literal("givevkey")
                                .requires(src -> Permissions.has(src, "ixvatia.give.vkey"))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("keyId", StringArgumentType.word())
                                                .suggests((ctx, builder) -> {
                                                    // Only keys that report isVirtual are offered,
                                                    // matching what givevkey is for; the handler takes
                                                    // the typed word as it stands and does not look it
                                                    // up in KeyManager.
                                                    KeyManager km = IxvaTia.getKeyManager();
                                                    if (km != null) km.getKeys().stream()
                                                            .filter(CrateKey::isVirtual)
                                                            .forEach(k -> builder.suggest(k.getId()));
                                                    return builder.buildFuture();
                                                })
                                                .executes(ctx -> giveVirtualKey(ctx, 1))
                                                .then(Commands.argument("amount", IntegerArgumentType.integer(1, 9999))
                                                        .executes(ctx -> giveVirtualKey(ctx, IntegerArgumentType.getInteger(ctx, "amount"))))))
                        )

                        // /crates stats <player> <crateId>
                        .then(Commands.literal("stats")
                                .requires(src -> Permissions.has(src, "ixvatia.stats"))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("crateId", StringArgumentType.word())
                                                .suggests((ctx, builder) -> {
                                                    // Stats read per-player data, so the player must be
                                                    // online for EntityArgument.player() to resolve
                                                    // them.
                                                    CrateManager cm = IxvaTia.getCrateManager();
                                                    if (cm != null) cm.getCrates().forEach(c -> builder.suggest(c.getId()));
                                                    return builder.buildFuture();
                                                })
                                                .executes(CratesCommand::showStats)))
                        )

                        // /crates reset <player> <crateId>
                        .then(Commands.literal("reset")
                                .requires(src -> Permissions.has(src, "ixvatia.reset"))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .then(Commands.argument("crateId", StringArgumentType.word())
                                                .suggests((ctx, builder) -> {
                                                    // Reset needs an online target for the same reason,
                                                    // and the crate id is checked before any data is
                                                    // touched.
                                                    CrateManager cm = IxvaTia.getCrateManager();
                                                    if (cm != null) cm.getCrates().forEach(c -> builder.suggest(c.getId()));
                                                    return builder.buildFuture();
                                                })
                                                .executes(CratesCommand::resetPlayerData)))
                        )

                        // /crates seteffect <crateId> <effect>
                        .then(Commands.literal("seteffect")
                                .requires(src -> Permissions.has(src, "ixvatia.seteffect"))
                                .then(Commands.argument("crateId", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // Effect names are only suggested, not constrained:
                                            // StringArgumentType.word accepts any single word,
                                            // which setEffect then upper-cases and stores.
                                            CrateManager cm = IxvaTia.getCrateManager();
                                            if (cm != null) cm.getCrates().forEach(c -> builder.suggest(c.getId()));
                                            return builder.buildFuture();
                                        })
                                        .then(Commands.argument("effect", StringArgumentType.word())
                                                .suggests((ctx, b) -> {
                                                    // Enum names are offered in lower case; setEffect
                                                    // upper-cases the word again, so a suggested value
                                                    // turns back into the exact enum constant name.
                                                    for (CrateEffect.Type t : CrateEffect.Type.values())
                                                        b.suggest(t.name().toLowerCase());
                                                    return b.buildFuture();
                                                })
                                                .executes(CratesCommand::setEffect)))
                        )

                        // /crates list
                        .then(Commands.literal("list")
                                .requires(src -> Permissions.has(src, "ixvatia.list"))
                                .executes(CratesCommand::listCrates)
                        )

                        // /crates editor
                        .then(Commands.literal("editor")
                                .requires(src -> Permissions.has(src, "ixvatia.reload"))
                                .executes(CratesCommand::openEditor)
                        )

                        // /crates reload
                        .then(Commands.literal("reload")
                                .requires(src -> Permissions.has(src, "ixvatia.reload"))
                                .executes(CratesCommand::reload)
                        )

                        // /crates input <text>  — passes text to the editor field awaiting input
                        .then(Commands.literal("input")
                                .requires(src -> Permissions.has(src, "ixvatia.reload"))
                                .then(Commands.argument("text", StringArgumentType.greedyString())
                                        .executes(CratesCommand::editorInput)))
        );
    }

    // ------------------------------------------------------------------ //
    //  /crates input <text>                                                 //
    // ------------------------------------------------------------------ //

    private static int editorInput(CommandContext<CommandSourceStack> ctx) {
        // Answers a prompt that the editor UI left pending for this player. It returns 0 when the
        // caller is not a player or the editor is not waiting, and 1 otherwise.
        CommandSourceStack src = ctx.getSource();
        if (src.getEntity() instanceof ServerPlayer player) {
            // Checked before reading the text so that stray /crates input calls get a clear error
            // instead of being silently dropped.
            if (!EditorManager.isAwaiting(player)) {
                sendError(ctx, "L'éditeur n'attend pas de saisie. Ouvre d'abord un champ de l'éditeur.");
                return 0;
            }
            String text = StringArgumentType.getString(ctx, "text");
            // The callback is looked up by the player's UUID; if pollInput gives null, nothing is
            // delivered and no success message is sent, yet the command still returns 1.
            Consumer<String> callback = EditorManager.pollInput(player.getUUID());
            if (callback != null) {
                // The callback goes to the server's executor rather than being called inline, and
                // the text is the greedy remainder of the command, spaces included.
                player.getServer().execute(() -> callback.accept(text));
                sendSuccess(ctx, "Saisie transmise à l'éditeur : §f" + text);
            }
            return 1;
        }
        sendError(ctx, "Doit être un joueur.");
        return 0;
    }

    // ------------------------------------------------------------------ //
    //  /crates editor                                                       //
    // ------------------------------------------------------------------ //

    private static int openEditor(CommandContext<CommandSourceStack> ctx) {
        // Only a player can hold an editor screen, so console or command-block callers get an
        // error and 0.
        CommandSourceStack src = ctx.getSource();
        if (src.getEntity() instanceof ServerPlayer player) {
            EditorMainScreen.open(player);
            return 1;
        }
        sendError(ctx, "Must be a player.");
        return 0;
    }

    // ------------------------------------------------------------------ //
    //  Give crate                                                           //
    // ------------------------------------------------------------------ //

    private static int giveCrate(CommandContext<CommandSourceStack> ctx, int amount) {
        // EntityArgument.getPlayer throws a CommandSyntaxException when the selector matches no
        // player; the catch turns that, and any other failure, into a chat error with return 0.
        try {
            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
            String crateId = StringArgumentType.getString(ctx, "crateId");

            CrateManager cm = IxvaTia.getCrateManager();
            if (cm == null) { sendError(ctx, "CrateManager not available."); return 0; }

            Crate crate = cm.getCrate(crateId);
            if (crate == null) { sendError(ctx, "Unknown crate: " + crateId); return 0; }

            // Give items in stacks of max stack size
            int remaining = amount;
            // Example: amount 64 with a crate item whose max stack size is 16 makes four passes of
            // 16. With a max of 64 it makes one pass. Each pass builds a fresh item through
            // createItem, and because the max stack size is at least 1, remaining drops on every
            // pass and the loop ends.
            while (remaining > 0) {
                ItemStack stack = crate.createItem();
                int give = Math.min(remaining, stack.getMaxStackSize());
                stack.setCount(give);
                // Inventory.add shrinks the stack by whatever fit and returns true when any of it
                // fit, so whatever count is still in the stack is dropped as an item entity near
                // the player.
                if (!target.getInventory().add(stack) || !stack.isEmpty()) {
                    target.drop(stack, false);
                }
                remaining -= give;
            }

            // The message reports the requested amount whether the items landed in the inventory
            // or were dropped at the player's feet.
            sendSuccess(ctx, "Gave §f" + amount + "x " + crate.getDisplayName() + " §ato §f" + target.getGameProfile().getName());
            return 1;
        } catch (Exception e) {
            sendError(ctx, e.getMessage());
            return 0;
        }
    }

    // ------------------------------------------------------------------ //
    //  Give key                                                             //
    // ------------------------------------------------------------------ //

    private static int giveKey(CommandContext<CommandSourceStack> ctx, int amount) {
        // Same shape as giveCrate, but the amount is handed to KeyManager in one call instead of
        // being split here.
        try {
            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
            String keyId = StringArgumentType.getString(ctx, "keyId");

            KeyManager km = IxvaTia.getKeyManager();
            if (km == null) { sendError(ctx, "KeyManager not available."); return 0; }

            CrateKey key = km.getKey(keyId);
            if (key == null) { sendError(ctx, "Unknown key: " + keyId); return 0; }
            // Virtual keys live in player data, not in items, so they are sent to givevkey rather
            // than being turned into physical items.
            if (key.isVirtual()) { sendError(ctx, "Key " + keyId + " is virtual: use /crates givevkey."); return 0; }

            // Stacking and placement of physical keys are left to KeyManager.giveKey; only the id,
            // the manager and the key kind are checked here.
            km.giveKey(target, key, amount);
            sendSuccess(ctx, "Gave §f" + amount + "x " + key.getDisplayName() + " §ato §f" + target.getGameProfile().getName());
            return 1;
        } catch (Exception e) {
            sendError(ctx, e.getMessage());
            return 0;
        }
    }

    // ------------------------------------------------------------------ //
    //  Open crate for a player                                              //
    // ------------------------------------------------------------------ //

    private static int openCrate(CommandContext<CommandSourceStack> ctx) {
        try {
            // Opens the crate on the target's side; the caller can be the console or a command
            // block as long as the source passes the permission checks.
            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
            String crateId = StringArgumentType.getString(ctx, "crateId");

            CrateManager cm = IxvaTia.getCrateManager();
            if (cm == null) { sendError(ctx, "CrateManager not available."); return 0; }

            Crate crate = cm.getCrate(crateId);
            if (crate == null) { sendError(ctx, "Unknown crate: " + crateId); return 0; }

            // Opens for the target, whatever the caller's own state is. The caller only needs
            // ixvatia.open.
            cm.forceOpenCrate(target, crate);
            sendSuccess(ctx, "Opened §f" + crate.getDisplayName() + " §afor §f" + target.getGameProfile().getName());
            return 1;
        } catch (Exception e) {
            sendError(ctx, e.getMessage());
            return 0;
        }
    }

    // ------------------------------------------------------------------ //
    //  Preview crate                                                        //
    // ------------------------------------------------------------------ //

    private static int previewCrate(CommandContext<CommandSourceStack> ctx) {
        // The caller previews for themself, so a non-player source is rejected before any argument
        // is read.
        CommandSourceStack src = ctx.getSource();
        if (src.getEntity() instanceof ServerPlayer player) {
            String crateId = StringArgumentType.getString(ctx, "crateId");
            CrateManager cm = IxvaTia.getCrateManager();
            if (cm == null) { sendError(ctx, "CrateManager not available."); return 0; }
            Crate crate = cm.getCrate(crateId);
            if (crate == null) { sendError(ctx, "Unknown crate: " + crateId); return 0; }
            CratePreviewScreen.open(player, crate);
            return 1;
        }
        sendError(ctx, "Must be a player.");
        return 0;
    }

    /**
     * Reached only through the branch with the player argument, so the source may be a console;
     * the preview opens for the target, and the caller only gets the confirmation.
     */
    private static int previewCrateForPlayer(CommandContext<CommandSourceStack> ctx) {
        try {
            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
            String crateId = StringArgumentType.getString(ctx, "crateId");
            CrateManager cm = IxvaTia.getCrateManager();
            if (cm == null) { sendError(ctx, "CrateManager not available."); return 0; }
            Crate crate = cm.getCrate(crateId);
            if (crate == null) { sendError(ctx, "Unknown crate: " + crateId); return 0; }
            CratePreviewScreen.open(target, crate);
            // Unlike the other success messages, this one names the crate by the typed id rather
            // than its display name.
            sendSuccess(ctx, "Opened preview of §f" + crateId + " §afor §f" + target.getGameProfile().getName());
            return 1;
        } catch (Exception e) {
            sendError(ctx, e.getMessage());
            return 0;
        }
    }

    // ------------------------------------------------------------------ //
    //  Link block                                                           //
    // ------------------------------------------------------------------ //

    private static int linkBlock(CommandContext<CommandSourceStack> ctx) {
        // Links the block in front of the caller's feet to a crate, keyed by the dimension id and
        // the block position.
        CommandSourceStack src = ctx.getSource();
        if (src.getEntity() instanceof ServerPlayer player) {
            String crateId = StringArgumentType.getString(ctx, "crateId");
            CrateManager cm = IxvaTia.getCrateManager();
            if (cm == null) { sendError(ctx, "CrateManager not available."); return 0; }

            Crate crate = cm.getCrate(crateId);
            if (crate == null) { sendError(ctx, "Unknown crate: " + crateId); return 0; }

            // relative steps one block from the player's feet in their horizontal facing. Example:
            // standing at (10, 64, -5) facing north gives (10, 64, -6), at the same height as the
            // feet, not the eyes.
            BlockPos pos = player.blockPosition().relative(player.getDirection());
            // The dimension's resource location as text, such as minecraft:overworld, so links in
            // different dimensions at the same coordinates stay separate.
            String dim = player.level().dimension().location().toString();

            // The link is stored by CrateManager; this command only works out where and what to
            // link, and it reports success without checking any result from the call.
            cm.linkBlock(crate, dim, pos);

            sendSuccess(ctx, "Linked block at " + pos.toShortString() + " to crate §f" + crateId + "§a. A hologram was created above it.");
            return 1;
        }
        sendError(ctx, "Must be a player.");
        return 0;
    }

    // ------------------------------------------------------------------ //
    //  Unlink block                                                         //
    // ------------------------------------------------------------------ //

    private static int unlinkBlock(CommandContext<CommandSourceStack> ctx) {
        // Finds its target the same way linkBlock does, so the caller must stand on the same spot
        // and face the same way as when the block was linked.
        CommandSourceStack src = ctx.getSource();
        if (src.getEntity() instanceof ServerPlayer player) {
            // The position is worked out before the manager check; nothing is changed unless cm is
            // present.
            BlockPos pos = player.blockPosition().relative(player.getDirection());
            String dim = player.level().dimension().location().toString();
            CrateManager cm = IxvaTia.getCrateManager();
            if (cm == null) { sendError(ctx, "CrateManager not available."); return 0; }
            // No crate id is needed: the position and dimension alone pick the link to remove, and
            // success is reported whatever was or was not linked there.
            cm.unlinkBlock(dim, pos);
            sendSuccess(ctx, "Unlinked block at " + pos.toShortString() + " (hologram removed).");
            return 1;
        }
        sendError(ctx, "Must be a player.");
        return 0;
    }

    // ------------------------------------------------------------------ //
    //  List crates and keys                                                 //
    // ------------------------------------------------------------------ //

    private static int listCrates(CommandContext<CommandSourceStack> ctx) {
        // The keys section is optional; only a missing CrateManager stops the listing.
        CrateManager cm = IxvaTia.getCrateManager();
        KeyManager km = IxvaTia.getKeyManager();

        // Nothing has been sent yet at this point, so a failure here leaves no partial header in
        // chat.
        if (cm == null) { sendError(ctx, "CrateManager not available."); return 0; }

        // The false flag keeps these lines with the caller instead of echoing them to other
        // operators as admin feedback.
        ctx.getSource().sendSuccess(() -> Component.literal("§6=== IxvaTia ==="), false);
        ctx.getSource().sendSuccess(() -> Component.literal("§eCrates:"), false);
        for (Crate c : cm.getCrates()) {
            // Each line is built in its own loop pass, so the lambdas capture that pass's values
            // and every message shows its own crate.
            String keyInfo = c.requiresKey() ? " §7(key: §f" + c.getKeyId() + "§7)" : " §7(no key)";
            String rewards = " §8[" + c.getRewards().size() + " rewards]";
            ctx.getSource().sendSuccess(() -> Component.literal("  §f" + c.getId() + " §8- " + c.getDisplayName() + keyInfo + rewards), false);
        }

        // With no KeyManager, the keys heading is skipped entirely rather than shown empty.
        if (km != null) {
            ctx.getSource().sendSuccess(() -> Component.literal("§eKeys:"), false);
            for (CrateKey k : km.getKeys()) {
                String type = k.isVirtual() ? " §7[virtual]" : " §7[physical]";
                ctx.getSource().sendSuccess(() -> Component.literal("  §f" + k.getId() + " §8- " + k.getDisplayName() + type), false);
            }
        }
        return 1;
    }

    // ------------------------------------------------------------------ //
    //  Reload configs                                                       //
    // ------------------------------------------------------------------ //

    private static int reload(CommandContext<CommandSourceStack> ctx) {
        // Reloads keys first and then crates, so if crate loading looks up keys, it sees the fresh
        // set.
        KeyManager km = IxvaTia.getKeyManager();
        CrateManager cm = IxvaTia.getCrateManager();
        // Both managers must exist; if either is missing, neither is reloaded and the counts in
        // the message are never read.
        if (km != null && cm != null) {
            km.load();
            cm.load();
            sendSuccess(ctx, "Reloaded §f" + cm.getCrates().size() + "§a crate(s) and §f" + km.getKeys().size() + "§a key(s). Holograms rebuilt.");
            return 1;
        }
        sendError(ctx, "Managers not available.");
        return 0;
    }

    // ------------------------------------------------------------------ //
    //  Give virtual key                                                     //
    // ------------------------------------------------------------------ //

    private static int giveVirtualKey(CommandContext<CommandSourceStack> ctx, int amount) {
        // Virtual keys are counters in player data held by CrateManager, so KeyManager is not
        // consulted here at all.
        try {
            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
            String keyId = StringArgumentType.getString(ctx, "keyId");
            CrateManager cm = IxvaTia.getCrateManager();
            if (cm == null) { sendError(ctx, "CrateManager not available."); return 0; }
            // Fetches the target's data by UUID and changes it in place; the change is then
            // written out by the save call below.
            var pdata = cm.getPlayerData().get(target.getUUID());
            pdata.addVirtualKeys(keyId, amount);
            // Saved right away so that the granted keys are stored without waiting for any later
            // save of this player's data.
            cm.getPlayerData().save(target.getUUID());
            sendSuccess(ctx, "Gave §f" + amount + "x §7virtual key §f" + keyId + " §ato §f" + target.getGameProfile().getName());
            return 1;
        } catch (Exception e) {
            sendError(ctx, e.getMessage());
            return 0;
        }
    }

    // ------------------------------------------------------------------ //
    //  Stats                                                                //
    // ------------------------------------------------------------------ //

    private static int showStats(CommandContext<CommandSourceStack> ctx) {
        // Prints the target's totals for one crate, then one line for each reward that is still on
        // cooldown.
        try {
            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
            String crateId = StringArgumentType.getString(ctx, "crateId");
            CrateManager cm = IxvaTia.getCrateManager();
            if (cm == null) { sendError(ctx, "CrateManager not available."); return 0; }
            Crate crate = cm.getCrate(crateId);
            if (crate == null) { sendError(ctx, "Unknown crate: " + crateId); return 0; }
            // Crate-wide counters are kept under the bare crate id, while per-reward entries use
            // crateId:rewardId, as the loop below shows.
            PlayerCrateData data = cm.getPlayerData()
                    .get(target.getUUID()).getCrateData(crateId);
            ctx.getSource().sendSuccess(() -> Component.literal("§6[Crates] Stats: §f" + target.getGameProfile().getName() + " §6— §f" + crate.getDisplayName()), false);
            ctx.getSource().sendSuccess(() -> Component.literal("  §7Total openings: §f" + data.getTotalOpenings()), false);
            ctx.getSource().sendSuccess(() -> Component.literal("  §7Milestones reached: §f" + data.getMilestoneIndex()), false);
            // Cooldowns are kept per reward ("crateId:rewardId"); each active one is shown in seconds.
            boolean cooling = false;
            for (net.ixvatia.reward.Reward r : crate.getRewards()) {
                PlayerCrateData rdata = cm.getPlayerData().get(target.getUUID()).getCrateData(crate.getId() + ":" + r.getId());
                // Rewards that are not cooling down print nothing; the cooling flag records
                // whether any did, so the "none" line appears only when every reward is free.
                if (!rdata.isOnCooldown()) continue;
                cooling = true;
                ctx.getSource().sendSuccess(() -> Component.literal("  §7Cooldown " + r.getDisplayName() + "§7: §c" + rdata.getRemainingCooldown() + "s"), false);
            }
            if (!cooling) ctx.getSource().sendSuccess(() -> Component.literal("  §7Cooldown: §anone"), false);
            return 1;
        } catch (Exception e) {
            sendError(ctx, e.getMessage());
            return 0;
        }
    }

    // ------------------------------------------------------------------ //
    //  Reset player data                                                    //
    // ------------------------------------------------------------------ //

    private static int resetPlayerData(CommandContext<CommandSourceStack> ctx) {
        // Clears the target's data for one crate and also resets that crate's shared win counters,
        // which are not keyed by any player.
        try {
            ServerPlayer target = EntityArgument.getPlayer(ctx, "player");
            String crateId = StringArgumentType.getString(ctx, "crateId");
            CrateManager cm = IxvaTia.getCrateManager();
            if (cm == null) { sendError(ctx, "CrateManager not available."); return 0; }
            Crate crate = cm.getCrate(crateId);
            if (crate == null) { sendError(ctx, "Unknown crate: " + crateId); return 0; }

            // The crate-wide entry gets openings, milestone index and cooldown reset; per-reward
            // entries below get only openings and cooldown.
            var pdata = cm.getPlayerData().get(target.getUUID());
            var crateData = pdata.getCrateData(crateId);
            crateData.setTotalOpenings(0);
            crateData.setMilestoneIndex(0);
            crateData.clearCooldown();
            // Walks the crate's current reward list, so per-reward entries for rewards no longer
            // in the crate are left as they are.
            for (var reward : crate.getRewards()) {
                var rdata = pdata.getCrateData(crateId + ":" + reward.getId());
                rdata.setTotalOpenings(0);
                rdata.clearCooldown();
            }

            // Reset global win counters for this crate
            for (var reward : crate.getRewards()) {
                // getGlobalRewardData is not indexed by the target's UUID, so this call resets win
                // counts that every player's openings share.
                cm.getGlobalRewardData().resetWins(crateId, reward.getId());
            }

            // Only the target's player data is saved here; the reset win counters are not saved by
            // any call in this handler.
            cm.getPlayerData().save(target.getUUID());

            sendSuccess(ctx, "Reset all crate data for §f" + target.getGameProfile().getName() + " §aon crate §f" + crateId + "§a.");
            return 1;
        } catch (Exception e) {
            sendError(ctx, e.getMessage());
            return 0;
        }
    }

    // ------------------------------------------------------------------ //
    //  Set effect type on a crate                                           //
    // ------------------------------------------------------------------ //

    private static int setEffect(CommandContext<CommandSourceStack> ctx) {
        // Changes a crate's effect type and writes it through CrateManager; the word is not
        // checked against CrateEffect.Type before it is stored.
        String crateId = StringArgumentType.getString(ctx, "crateId");
        String effect  = StringArgumentType.getString(ctx, "effect");
        CrateManager cm = IxvaTia.getCrateManager();
        if (cm == null) { sendError(ctx, "CrateManager not available."); return 0; }
        Crate crate = cm.getCrate(crateId);
        if (crate == null) { sendError(ctx, "Unknown crate: " + crateId); return 0; }
        // Upper-casing matches the enum constant names that the suggestions offered in lower case,
        // so "Name" and "name" both map to the same constant.
        crate.setEffectType(effect.toUpperCase());
        // Written out before load, so if load rebuilds crates from what saveCrate stored, the new
        // effect survives the reload.
        cm.saveCrate(crate);
        // The crate object fetched above may not be the one that CrateManager holds after this
        // reload, so it is not used again except in the message below.
        cm.load();
        sendSuccess(ctx, "Set effect of §f" + crateId + " §ato §f" + effect.toUpperCase());
        return 1;
    }

    // ------------------------------------------------------------------ //
    //  Helpers                                                              //
    // ------------------------------------------------------------------ //

    private static void sendSuccess(CommandContext<CommandSourceStack> ctx, String msg) {
        // Prefixes every success line with the crate tag in green, then §r so the message's own
        // colour codes start from plain formatting; false keeps it out of the admin broadcast.
        ctx.getSource().sendSuccess(() -> Component.literal("§a[Crates] §r" + msg), false);
    }

    /**
     * sendFailure always goes back to the source that ran the command; the message itself supplies
     * the red colour and tag, so callers pass only the text.
     */
    private static void sendError(CommandContext<CommandSourceStack> ctx, String msg) {
        ctx.getSource().sendFailure(Component.literal("§c[Crates] " + msg));
    }
}
