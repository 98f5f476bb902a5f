/*
 * Registers the mod's server chat commands on a Brigadier dispatcher and routes each one to the
 * matching handler. The handlers either pass the player on to a teleport, reward or vote manager,
 * or read and write per-level saved data for spawn points, spawn zones, homes and team spawn
 * regions. Admin commands need permission level 2, and most commands also require the source to be
 * a player. Team arguments are resolved against the team and player lists held by the capture sync
 * manager. Every handler returns 1 on success and 0 after sending a failure message, unless a
 * manager supplies the result itself.
 */
package com.belletra.civilisation.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.belletra.civilisation.CivilisationMod;
import com.belletra.civilisation.capture.CaptureRuntimeManager;
import com.belletra.civilisation.capture.CaptureSyncData;
import com.belletra.civilisation.capture.CaptureSyncManager;
import com.belletra.civilisation.data.HomeSavedData;
import com.belletra.civilisation.data.SpawnRegionSavedData;
import com.belletra.civilisation.data.SpawnSavedData;
import com.belletra.civilisation.data.TeamSpawnRegionsSavedData;
import com.belletra.civilisation.home.HomeTeleportManager;
import com.belletra.civilisation.rewards.ZoneRewardsManager;
import com.belletra.civilisation.spawn.SpawnTeleportManager;
import com.belletra.civilisation.tpa.TpaManager;
import com.belletra.civilisation.vote.VoteManager;

import java.util.concurrent.CompletableFuture;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class CivilisationCommands {
    /**
     * Dimension key that setMiningSpawn compares against the player's current dimension; it is
     * built once and compared with equals, so the namespace and path must match exactly.
     */
    private static final ResourceKey<Level> MINING_LEVEL = ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("mondeminage", "mondeminage"));

    /**
     * The class holds only static members, so it is never instantiated.
     */
    private CivilisationCommands() {
    }

    /**
     * Each manager is captured by the command lambdas, so the instances passed here serve every
     * later execution of these commands; register should therefore receive the same live managers
     * the rest of the mod uses.
     */
    public static void register(
        CommandDispatcher<CommandSourceStack> dispatcher,
        CaptureRuntimeManager captureRuntimeManager,
        CaptureSyncManager captureSyncManager,
        ZoneRewardsManager zoneRewardsManager,
        TpaManager tpaManager,
        HomeTeleportManager homeTeleportManager,
        SpawnTeleportManager spawnTeleportManager,
        VoteManager voteManager
    ) {
        // The requires check hides the command from non-player sources such as the console, so
        // getPlayerOrException in the handlers below normally finds a player.
        dispatcher.register(Commands.literal("spawn")
            .requires(source -> source.getEntity() instanceof ServerPlayer)
            .executes(context -> teleportToMiningSpawn(context.getSource(), spawnTeleportManager)));
        dispatcher.register(Commands.literal("setspawnminage")
            .requires(source -> source.hasPermission(2) && source.getEntity() instanceof ServerPlayer)
                .executes(context -> setMiningSpawn(context.getSource())));
                dispatcher.register(Commands.literal("setspawnzonepos1")
                    .requires(source -> source.hasPermission(2) && source.getEntity() instanceof ServerPlayer)
                    .executes(context -> setSpawnZonePos1(context.getSource())));
                dispatcher.register(Commands.literal("setspawnzonepos2")
                    .requires(source -> source.hasPermission(2) && source.getEntity() instanceof ServerPlayer)
                    .executes(context -> setSpawnZonePos2(context.getSource())));
                // No player is required here because clearSpawnZone reads the overworld's store
                // from the server rather than from a player's level, so the console can run it.
                dispatcher.register(Commands.literal("clearspawnzone")
                    .requires(source -> source.hasPermission(2))
                    .executes(context -> clearSpawnZone(context.getSource())));
                // greedyString takes the rest of the input, spaces included, so a multi-word team
                // name arrives as one argument. With no argument, the team is filled in from the
                // executing player's entry in the sync data.
                dispatcher.register(Commands.literal("setteamspawnpos1")
                    .requires(source -> source.hasPermission(2) && source.getEntity() instanceof ServerPlayer)
                    .executes(context -> setTeamSpawnPos1ForOwnTeam(context.getSource(), captureSyncManager))
                    .then(Commands.argument("team", StringArgumentType.greedyString())
                        .suggests((context, builder) -> suggestTeams(builder, captureSyncManager))
                        .executes(context -> setTeamSpawnPos1(context.getSource(), StringArgumentType.getString(context, "team"), captureSyncManager))));
                dispatcher.register(Commands.literal("setteamspawnpos2")
                    .requires(source -> source.hasPermission(2) && source.getEntity() instanceof ServerPlayer)
                    .executes(context -> setTeamSpawnPos2ForOwnTeam(context.getSource(), captureSyncManager))
                    .then(Commands.argument("team", StringArgumentType.greedyString())
                        .suggests((context, builder) -> suggestTeams(builder, captureSyncManager))
                        .executes(context -> setTeamSpawnPos2(context.getSource(), StringArgumentType.getString(context, "team"), captureSyncManager))));
                // Only permission is checked. From the console the bare form fails in
                // getPlayerOrException, while the form with a team argument works because
                // clearTeamSpawn uses the overworld store.
                dispatcher.register(Commands.literal("clearteamspawn")
                    .requires(source -> source.hasPermission(2))
                    .executes(context -> clearTeamSpawnForOwnTeam(context.getSource(), captureSyncManager))
                    .then(Commands.argument("team", StringArgumentType.greedyString())
                        .suggests((context, builder) -> suggestTeams(builder, captureSyncManager))
                        .executes(context -> clearTeamSpawn(context.getSource(), StringArgumentType.getString(context, "team"), captureSyncManager))));
        // A bare /home teleports, while the add and delete literals save or remove the home; the
        // player requirement on the root applies to both subcommands.
        dispatcher.register(Commands.literal("home")
            .requires(source -> source.getEntity() instanceof ServerPlayer)
            .executes(context -> teleportToHome(context.getSource(), homeTeleportManager))
            .then(Commands.literal("add").executes(context -> saveHome(context.getSource())))
            .then(Commands.literal("delete").executes(context -> deleteHome(context.getSource()))));
        // EntityArgument.player() resolves exactly one online player, and Brigadier reports the
        // error itself if none matches.
        dispatcher.register(Commands.literal("tpa")
            .requires(source -> source.getEntity() instanceof ServerPlayer)
            .then(Commands.argument("joueur", EntityArgument.player())
                .executes(context -> requestTeleport(context.getSource(), EntityArgument.getPlayer(context, "joueur"), tpaManager))));
        dispatcher.register(Commands.literal("tpaccept")
            .requires(source -> source.getEntity() instanceof ServerPlayer)
            .executes(context -> acceptTeleport(context.getSource(), tpaManager)));
        dispatcher.register(Commands.literal("tpdeny")
            .requires(source -> source.getEntity() instanceof ServerPlayer)
            .executes(context -> denyTeleport(context.getSource(), tpaManager)));
        dispatcher.register(Commands.literal("civilisationreload")
            .requires(source -> source.hasPermission(2))
            .executes(context -> reloadCivilisationSync(context.getSource(), captureRuntimeManager, captureSyncManager)));
        // Both literals run the same handler, so they behave identically.
        dispatcher.register(Commands.literal("redwards")
            .requires(source -> source.getEntity() instanceof ServerPlayer)
            .executes(context -> claimZoneRewards(context.getSource(), zoneRewardsManager)));
        dispatcher.register(Commands.literal("rewards")
            .requires(source -> source.getEntity() instanceof ServerPlayer)
            .executes(context -> claimZoneRewards(context.getSource(), zoneRewardsManager)));
        dispatcher.register(Commands.literal("vote")
            .requires(source -> source.getEntity() instanceof ServerPlayer)
            .executes(context -> claimVoteReward(context.getSource(), voteManager)));
    }

    /**
     * The manager's return value becomes the command result, so success and failure messages come
     * from the manager.
     */
    private static int teleportToMiningSpawn(CommandSourceStack source, SpawnTeleportManager spawnTeleportManager) throws CommandSyntaxException {
        return spawnTeleportManager.requestSpawnTeleport(source.getPlayerOrException());
    }

    private static int setMiningSpawn(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Example: run from the overworld, the keys differ, the failure is sent, 0 is returned and
        // nothing is saved.
        if (!player.serverLevel().dimension().equals(MINING_LEVEL)) {
            source.sendFailure(Component.literal("Cette commande doit etre executee dans mondeminage:mondeminage."));
            return 0;
        }

    SpawnSavedData spawnData = SpawnSavedData.get(player.serverLevel());
    // Stores the exact double coordinates together with yaw (getYRot) and pitch (getXRot), so a
    // later teleport can restore facing as well as position.
    spawnData.setMiningSpawn(player.serverLevel(), player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        // The true flag also reports the change to other operators; the home commands pass false
        // so only the player sees their message.
        source.sendSuccess(() -> Component.literal("Spawn du monde minage enregistre."), true);
        return 1;
    }

    private static int saveHome(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        HomeSavedData.get(player.serverLevel()).setHome(player);
        source.sendSuccess(() -> Component.literal("Home enregistre."), false);
        return 1;
    }

    private static int setSpawnZonePos1(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // blockPosition rounds the player's coordinates down to whole blocks, so the zone corner
        // is the block the player stands in.
        SpawnRegionSavedData.get(player.serverLevel()).setPos1(player.serverLevel(), player.blockPosition());
        source.sendSuccess(() -> Component.literal("Position 1 de la zone du spawn enregistree."), true);
        return 1;
    }

    private static int setSpawnZonePos2(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        SpawnRegionSavedData.get(player.serverLevel()).setPos2(player.serverLevel(), player.blockPosition());
        source.sendSuccess(() -> Component.literal("Position 2 de la zone du spawn enregistree."), true);
        return 1;
    }

    private static int clearSpawnZone(CommandSourceStack source) {
        ServerLevel overworld = source.getServer().overworld();
        // Failure guard for when no overworld level is available to hold the store.
        if (overworld == null) {
            source.sendFailure(Component.literal("Impossible d'acceder au stockage du spawn."));
            return 0;
        }

        SpawnRegionSavedData.get(overworld).clear();
        source.sendSuccess(() -> Component.literal("Zone du spawn supprimee."), true);
        return 1;
    }

    private static int setTeamSpawnPos1ForOwnTeam(CommandSourceStack source, CaptureSyncManager captureSyncManager) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // The team string from the player's entry is resolved again by setTeamSpawnPos1, so it
        // must equal a team name or id in the team list, or the command fails with "team not
        // found".
        String teamName = resolvePlayerTeam(player, captureSyncManager);
        if (teamName == null) {
            source.sendFailure(Component.literal("Aucune equipe associee a ce joueur pour pre-remplir la zone."));
            return 0;
        }

        return setTeamSpawnPos1(source, teamName, captureSyncManager);
    }

    private static int setTeamSpawnPos1(CommandSourceStack source, String teamInput, CaptureSyncManager captureSyncManager) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        String teamName = resolveTeamName(teamInput, captureSyncManager);
        if (teamName == null) {
            source.sendFailure(Component.literal("Equipe introuvable : " + teamInput + "."));
            return 0;
        }

        // The corner goes into the data for the level the player is currently in, keyed by the
        // resolved canonical team name rather than the raw input.
        TeamSpawnRegionsSavedData.get(player.serverLevel()).setPos1(teamName, player.serverLevel(), player.blockPosition());
        source.sendSuccess(() -> Component.literal("Position 1 de l'espace spawn de l'equipe " + teamName + " enregistree."), true);
        return 1;
    }

    private static int setTeamSpawnPos2ForOwnTeam(CommandSourceStack source, CaptureSyncManager captureSyncManager) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        String teamName = resolvePlayerTeam(player, captureSyncManager);
        if (teamName == null) {
            source.sendFailure(Component.literal("Aucune equipe associee a ce joueur pour pre-remplir la zone."));
            return 0;
        }

        return setTeamSpawnPos2(source, teamName, captureSyncManager);
    }

    private static int setTeamSpawnPos2(CommandSourceStack source, String teamInput, CaptureSyncManager captureSyncManager) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Same resolution as position 1, so "alpha" and "Alpha" store under the one canonical
        // name.
        String teamName = resolveTeamName(teamInput, captureSyncManager);
        if (teamName == null) {
            source.sendFailure(Component.literal("Equipe introuvable : " + teamInput + "."));
            return 0;
        }

        TeamSpawnRegionsSavedData.get(player.serverLevel()).setPos2(teamName, player.serverLevel(), player.blockPosition());
        source.sendSuccess(() -> Component.literal("Position 2 de l'espace spawn de l'equipe " + teamName + " enregistree."), true);
        return 1;
    }

    private static int clearTeamSpawnForOwnTeam(CommandSourceStack source, CaptureSyncManager captureSyncManager) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        String teamName = resolvePlayerTeam(player, captureSyncManager);
        if (teamName == null) {
            source.sendFailure(Component.literal("Aucune equipe associee a ce joueur pour pre-remplir la suppression."));
            return 0;
        }

        return clearTeamSpawn(source, teamName, captureSyncManager);
    }

    private static int clearTeamSpawn(CommandSourceStack source, String teamInput, CaptureSyncManager captureSyncManager) {
        String teamName = resolveTeamName(teamInput, captureSyncManager);
        if (teamName == null) {
            source.sendFailure(Component.literal("Equipe introuvable : " + teamInput + "."));
            return 0;
        }

        ServerLevel overworld = source.getServer().overworld();
        if (overworld == null) {
            source.sendFailure(Component.literal("Impossible d'acceder au stockage des espaces d'equipe."));
            return 0;
        }

        // clearTeam reports whether an entry existed, which lets an unknown or already-empty team
        // end as a failure with result 0.
        boolean cleared = TeamSpawnRegionsSavedData.get(overworld).clearTeam(teamName);
        if (!cleared) {
            source.sendFailure(Component.literal("Aucun espace de spawn trouve pour l'equipe " + teamName + "."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Espace de spawn supprime pour l'equipe " + teamName + "."), true);
        return 1;
    }

    private static CompletableFuture<Suggestions> suggestTeams(SuggestionsBuilder builder, CaptureSyncManager captureSyncManager) {
        // For each team, the name (if not blank) and the numeric id are both offered. Example: a
        // team with id 3 named "Alpha" suggests "Alpha" and "3"; a team with a blank name suggests
        // only its id.
        for (CaptureSyncData.TeamData team : captureSyncManager.getData().teams) {
            if (team.name != null && !team.name.isBlank()) {
                builder.suggest(team.name);
            }
            builder.suggest(Integer.toString(team.id));
        }

        return builder.buildFuture();
    }

    private static String resolvePlayerTeam(ServerPlayer player, CaptureSyncManager captureSyncManager) {
        // Matching uses the game profile name and ignores case. The first entry with a non-null
        // name and team that matches wins; if none matches, null is returned and callers send
        // their failure message.
        String playerName = player.getGameProfile().getName();
        for (CaptureSyncData.PlayerData entry : captureSyncManager.getData().players) {
            if (entry.name != null && entry.team != null && entry.name.equalsIgnoreCase(playerName)) {
                return entry.team;
            }
        }

        return null;
    }

    // Accepts either the team name (case-insensitive) or its numeric id.
    private static String resolveTeamName(String teamInput, CaptureSyncManager captureSyncManager) {
        // Null or blank input returns null before any lookup, which callers report as an unknown
        // team.
        if (teamInput == null || teamInput.isBlank()) {
            return null;
        }

        // Teams are checked in list order, and the first team whose name or id matches wins.
        // Example: input "2" with teams [{id 2, "Alpha"}, {id 7, "2"}] returns "Alpha", because
        // the first team already matches by id.
        for (CaptureSyncData.TeamData team : captureSyncManager.getData().teams) {
            if (team.name != null && team.name.equalsIgnoreCase(teamInput)) {
                return team.name;
            }
            // The id comparison is an exact string match, so "05" or " 5" do not match id 5. When
            // a team matched by id has a null name, null comes back and the caller reports the
            // team as not found.
            if (Integer.toString(team.id).equals(teamInput)) {
                return team.name;
            }
        }

        return null;
    }

    private static int teleportToHome(CommandSourceStack source, HomeTeleportManager homeTeleportManager) throws CommandSyntaxException {
        // The manager decides whether a home exists and produces the messages and the result.
        return homeTeleportManager.requestHomeTeleport(source.getPlayerOrException());
    }

    private static int deleteHome(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        // Homes are removed by the player's UUID; false means nothing was stored, which gives a
        // failure and result 0.
        boolean deleted = HomeSavedData.get(player.serverLevel()).deleteHome(player.getUUID());
        if (!deleted) {
            source.sendFailure(Component.literal("Aucun home a supprimer."));
            return 0;
        }

        source.sendSuccess(() -> Component.literal("Home supprime."), false);
        return 1;
    }

    /**
     * The requester is the executing player and the target comes from the argument; TpaManager
     * handles pending state and the result, including a request aimed at oneself.
     */
    private static int requestTeleport(CommandSourceStack source, ServerPlayer target, TpaManager tpaManager) throws CommandSyntaxException {
        ServerPlayer requester = source.getPlayerOrException();
        return tpaManager.requestTeleport(requester, target);
    }

    private static int acceptTeleport(CommandSourceStack source, TpaManager tpaManager) throws CommandSyntaxException {
        // Accept and deny take only the executing player, so TpaManager must find the pending
        // request aimed at that player.
        return tpaManager.acceptTeleport(source.getPlayerOrException());
    }

    private static int denyTeleport(CommandSourceStack source, TpaManager tpaManager) throws CommandSyntaxException {
        return tpaManager.denyTeleport(source.getPlayerOrException());
    }

    private static int reloadCivilisationSync(CommandSourceStack source, CaptureRuntimeManager captureRuntimeManager, CaptureSyncManager captureSyncManager) {
        // The reload runs first, and then the territory manager is given whatever data the sync
        // manager holds after reloadNow returns.
        captureRuntimeManager.reloadNow();
        CivilisationMod.getTerritoryManager().applyFromCapture(captureSyncManager.getData());
        // The message names the sync path read by the capture manager and goes to other operators
        // too; the command always returns 1.
        source.sendSuccess(() -> Component.literal("Synchronisation capture + territoire rechargee depuis " + captureSyncManager.getSyncPath()), true);
        return 1;
    }

    private static int claimZoneRewards(CommandSourceStack source, ZoneRewardsManager zoneRewardsManager) throws CommandSyntaxException {
        // The manager's result is returned unchanged, so a claim with nothing to give can still
        // end with 0.
        return zoneRewardsManager.claimAllRewards(source.getPlayerOrException());
    }

    private static int claimVoteReward(CommandSourceStack source, VoteManager voteManager) throws CommandSyntaxException {
        // As with rewards, the vote manager's return value and messages decide the outcome.
        return voteManager.claimVoteReward(source.getPlayerOrException());
    }
}
