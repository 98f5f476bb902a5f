/*
 * Registers the /territoire command tree and turns each boolean result from the territory manager
 * into a chat reply. The bare command opens the player menu; everything under admin needs
 * permission level 2. Admin nodes open the admin menu, store a selection corner from the player's
 * position, or forward parsed string arguments to a manager method. pos1 and pos2 must be set
 * before zone creer, which reports the missing selection when the manager returns false. reply
 * turns each result into the message sent and the command's return value.
 */
package com.belletra.civilisation.territory;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Commandes du territoire.
 *
 * Joueurs :
 *   /territoire                                            — menu joueur (zones, équipe, alliances)
 *
 * Admins (OP 2) :
 *   /territoire admin                                      — menu admin
 *   /territoire admin pos1 | pos2                          — coins de la sélection (position du joueur)
 *   /territoire admin zone creer <id> <type> <ressource> <nom>
 *   /territoire admin zone tour <id>                       — tour à la position du joueur
 *   /territoire admin zone config <id> <type> <ressource>
 *   /territoire admin equipe creer <equipe> <chef>
 *   /territoire admin equipe rejoindre <equipe> <joueur>
 *   /territoire admin equipe quitter <joueur>
 *   /territoire admin alliance accepter <equipe>           — accepte l'invitation reçue par l'équipe
 */
public final class TerritoryCommands {

    private TerritoryCommands() {}

    /**
     * Brigadier argument types decide how the text is split: word takes one unquoted token, string
     * takes one token or a quoted text with spaces, and greedyString takes the rest of the line,
     * so nom must stay the last argument of zone creer. Team names use string, so a name with
     * spaces must be quoted.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, TerritoryManager manager) {
        dispatcher.register(Commands.literal("territoire")
                .executes(ctx -> {
                    // getPlayerOrException makes every branch that needs a position or a menu fail
                    // for a non-player source such as the console.
                    TerritoryGui.openPlayerMain(ctx.getSource().getPlayerOrException(), manager);
                    return 1;
                })
                .then(Commands.literal("admin")
                        .requires(src -> src.hasPermission(2))
                        .executes(ctx -> {
                            // The permission check on admin covers every subcommand nested under
                            // it.
                            TerritoryGui.openAdminMain(ctx.getSource().getPlayerOrException(), manager);
                            return 1;
                        })
                        .then(Commands.literal("pos1")
                                .executes(ctx -> {
                                    // The corner is taken from the player's current position, so
                                    // the admin must stand at each corner before running pos1 and
                                    // pos2.
                                    manager.setPos1(ctx.getSource().getPlayerOrException());
                                    // setPos1 returns nothing, so success is always reported and
                                    // the null failure text is never read; pos2 works the same
                                    // way.
                                    return reply(ctx, true, "§aPosition 1 définie.", null);
                                }))
                        .then(Commands.literal("pos2")
                                .executes(ctx -> {
                                    manager.setPos2(ctx.getSource().getPlayerOrException());
                                    // For /territoire admin zone creer mine1 mine "fer brut" Mine
                                    // du Nord, id is mine1, type is mine, ressource is fer brut
                                    // and nom is Mine du Nord; createZone receives them as id,
                                    // nom, type, ressource, not in the typed order. Each failure
                                    // text names the one cause of a false result for its command,
                                    // such as an unknown zone for tour and config or an existing
                                    // team for equipe creer.
                                    return reply(ctx, true, "§aPosition 2 définie.", null);
                                }))
                        .then(Commands.literal("zone")
                                .then(Commands.literal("creer")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .then(Commands.argument("type", StringArgumentType.word())
                                                        .then(Commands.argument("ressource", StringArgumentType.string())
                                                                .then(Commands.argument("nom", StringArgumentType.greedyString())
                                                                        .executes(ctx -> reply(ctx,
                                                                                manager.createZone(ctx.getSource().getPlayerOrException(), arg(ctx, "id"), arg(ctx, "nom"), arg(ctx, "type"), arg(ctx, "ressource")),
                                                                                "§aZone créée.", "§cDéfinis d'abord pos1 et pos2.")))))))
                                .then(Commands.literal("tour")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .executes(ctx -> reply(ctx,
                                                        manager.setTower(ctx.getSource().getPlayerOrException(), arg(ctx, "id")),
                                                        "§aTour placée ici.", "§cZone introuvable."))))
                                .then(Commands.literal("config")
                                        .then(Commands.argument("id", StringArgumentType.word())
                                                .then(Commands.argument("type", StringArgumentType.word())
                                                        .then(Commands.argument("ressource", StringArgumentType.string())
                                                                .executes(ctx -> reply(ctx,
                                                                        manager.setZoneConfig(arg(ctx, "id"), arg(ctx, "type"), arg(ctx, "ressource")),
                                                                        "§aZone configurée.", "§cZone introuvable.")))))))
                        .then(Commands.literal("equipe")
                                .then(Commands.literal("creer")
                                        .then(Commands.argument("equipe", StringArgumentType.string())
                                                .then(Commands.argument("chef", StringArgumentType.word())
                                                        .executes(ctx -> reply(ctx,
                                                                manager.createTeam(arg(ctx, "equipe"), arg(ctx, "chef")),
                                                                "§aEquipe créée.", "§cCette équipe existe déjà.")))))
                                .then(Commands.literal("rejoindre")
                                        .then(Commands.argument("equipe", StringArgumentType.string())
                                                .then(Commands.argument("joueur", StringArgumentType.word())
                                                        .executes(ctx -> reply(ctx,
                                                                manager.joinTeam(arg(ctx, "equipe"), arg(ctx, "joueur")),
                                                                "§aJoueur ajouté à l'équipe.", "§cEquipe introuvable.")))))
                                .then(Commands.literal("quitter")
                                        .then(Commands.argument("joueur", StringArgumentType.word())
                                                .executes(ctx -> reply(ctx,
                                                        manager.leaveTeam(arg(ctx, "joueur")),
                                                        "§aJoueur retiré de son équipe.", "§cCe joueur n'est dans aucune équipe.")))))
                        .then(Commands.literal("alliance")
                                .then(Commands.literal("accepter")
                                        .then(Commands.argument("equipe", StringArgumentType.string())
                                                .executes(ctx -> reply(ctx,
                                                        manager.acceptAlliance(arg(ctx, "equipe")),
                                                        "§aAlliance acceptée.", "§cAucune invitation d'alliance pour cette équipe.")))))));
    }

    /**
     * Only names declared on the path that reached the executing node can be read, so each
     * executes reads only its own arguments.
     */
    private static String arg(CommandContext<CommandSourceStack> ctx, String name) {
        return StringArgumentType.getString(ctx, name);
    }

    /** Envoie le message de succès ou d'échec ; 1 en cas de succès, 0 sinon. */
    private static int reply(CommandContext<CommandSourceStack> ctx, boolean ok, String success, String failure) {
        // The failure goes only to the command source, and 0 tells Brigadier the command did
        // nothing.
        if (!ok) {
            ctx.getSource().sendFailure(Component.literal(failure));
            return 0;
        }
        // The true flag also relays the success text to other operators and the server log.
        ctx.getSource().sendSuccess(() -> Component.literal(success), true);
        return 1;
    }
}
