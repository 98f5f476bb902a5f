/*
 * Registers the /civmilitaire command tree. Three subcommands open the recruit, reserve and config
 * menus through one shared helper, and territory set assigns a zone to all of the player's
 * soldiers. Each menu is built on the server by its two-argument constructor, and its data is
 * written to the buffer that the client-side buffer constructor reads back.
 */
package com.belletra.civilisation.soldier;

import com.belletra.civilisation.CivilisationMod;
import com.belletra.civilisation.territory.TerritoryManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.AABB;

/**
 * Static-only holder; the private constructor prevents instances.
 *
 *   /civmilitaire recruit                — acheter un soldat (4 candidats)
 *   /civmilitaire spawn                  — réserve : placer un soldat recruté
 *   /civmilitaire config                 — patrouille de tous ses soldats
 *   /civmilitaire territory set <zone>   — territoire de tous ses soldats
 */
public final class SoldierCommands {
    private SoldierCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Each menu branch pairs a server constructor with that menu's writer; the buffer
        // constructor on the client must read exactly what the writer writes.
        dispatcher.register(Commands.literal("civmilitaire")
                .then(Commands.literal("recruit")
                        .executes(ctx -> open(ctx, "Recrutement", RecruitMenu::new, RecruitMenu::writeCandidates)))
                .then(Commands.literal("spawn")
                        .executes(ctx -> open(ctx, "Réserve", ReserveMenu::new, ReserveMenu::writeEntries)))
                .then(Commands.literal("config")
                        .executes(ctx -> open(ctx, "Soldats", ConfigMenu::new, ConfigMenu::writeRows)))
                .then(Commands.literal("territory")
                        .then(Commands.literal("set")
                                .then(Commands.argument("zone", StringArgumentType.word())
                                        .executes(SoldierCommands::setTerritory)))));
    }

    /**
     * Builds the menu on the server, then writes its data for the client's copy.
     */
    private static <M extends AbstractContainerMenu> int open(CommandContext<CommandSourceStack> ctx, String title,
            BiFunction<Integer, Inventory, M> menu, BiConsumer<M, RegistryFriendlyByteBuf> write) throws CommandSyntaxException {
        // Holds the menu the provider builds so the writer below serializes that same instance;
        // this relies on openMenu calling the provider before it calls the writer.
        AtomicReference<M> built = new AtomicReference<>();
        // Throws a CommandSyntaxException when the command source is not a player, so the console
        // cannot open these menus.
        ctx.getSource().getPlayerOrException().openMenu(new SimpleMenuProvider((id, inv, p) -> {
            built.set(menu.apply(id, inv));
            return built.get();
        }, Component.literal(title)), buf -> write.accept(built.get(), buf));
        // Returns 1 whatever happens in the menu.
        return 1;
    }

    /**
     * Assigns the zone to every soldier the player owns, in every level.
     */
    private static int setTerritory(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer sp = ctx.getSource().getPlayerOrException();
        // word() takes a single token without spaces as the zone name; an unknown name fails with
        // a message and returns 0.
        TerritoryManager.Zone zone = TerritoryManager.Zone.find(CivilisationMod.getTerritoryManager(), StringArgumentType.getString(ctx, "zone"));
        if (zone == null) {
            ctx.getSource().sendFailure(Component.literal("§cZone introuvable."));
            return 0;
        }
        int n = 0;
        for (ServerLevel lvl : sp.getServer().getAllLevels()) {
            // Comparing from the player's UUID makes a soldier with a null owner simply fail the
            // test. The box covers ±30,000,000 on X and Z and Y -64 to 320.
            for (SoldierEntity s : lvl.getEntitiesOfClass(SoldierEntity.class, new AABB(-30_000_000, -64, -30_000_000, 30_000_000, 320, 30_000_000), e -> sp.getUUID().equals(e.getOwnerUuid()))) {
                s.setTerritory(zone.id);
                n++;
            }
        }
        // Copied into a final local because the message lambda can't capture the changing counter.
        int count = n;
        ctx.getSource().sendSuccess(() -> Component.literal("§a✓ Territoire §f" + zone.name + " §aattribué à §f" + count + " §asoldat(s)."), false);
        // Returns the number of soldiers changed, which is 0 if the player owns none.
        return count;
    }
}
