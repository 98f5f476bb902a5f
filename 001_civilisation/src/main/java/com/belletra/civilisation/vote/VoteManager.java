/*
 * Gives a player a pending vote reward in game. It reads a JSON config file and a JSON state file,
 * runs the configured command from a server command source, then clears the player's pending flag
 * and saves the state. claimVoteReward drives the flow and catches whatever IOException the
 * private load, save and run helpers throw. The class holds no mutable fields: state is read from
 * disk again on each claim, and the whole file is rewritten on save.
 */
package com.belletra.civilisation.vote;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class VoteManager {
		private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
		private final Path statePath = Path.of("/var/www/html/civilisation/api/vote_simulation_state.json");
		private final Path configPath = Path.of("/var/www/html/civilisation/api/vote_simulation_config.json");

		/**
		 * Returns 1 only after the command has run and the state has been saved. Each refusal, and
		 * each caught exception, messages the player and returns 0.
		 */
		public int claimVoteReward(ServerPlayer player) {
				try {
						VoteConfigData config = loadConfig();
						if (config == null || !config.enabled) {
								player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Le systeme de vote est desactive."));
								return 0;
						}

						VoteStateData state = loadState();
						String playerName = player.getGameProfile().getName();
						VoteStateData.PlayerVoteState playerState = state.players.get(playerName);
						// Only a flag that is true allows a claim; a missing entry, a null flag or
						// a false flag all refuse. This class never sets the flag, it only clears
						// it.
						if (playerState == null || !Boolean.TRUE.equals(playerState.pending_ingame_claim)) {
								player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Aucune cle de vote n'est en attente. Va d'abord la valider sur le site."));
								return 0;
						}

						if (!runRewardCommand(player.getServer(), playerName, config.command_template)) {
								player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Impossible de donner la cle de vote pour le moment."));
								return 0;
						}

						playerState.pending_ingame_claim = false;
						// A null count is read as 0, so a first claim stores 1.
						playerState.total_claims = (playerState.total_claims == null ? 0 : playerState.total_claims) + 1;
						// Records the command as it was run. For player Steve with the default
						// template this is "crates give Steve key vote 1".
						playerState.last_command = config.command_template != null
										? config.command_template.replace("{player}", playerName)
										: null;
						saveState(state);

						player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
										(config.reward_label != null ? config.reward_label : "Cle de vote") + " recuperee avec succes."
						));
						return 1;
				} catch (Exception e) {
						player.sendSystemMessage(net.minecraft.network.chat.Component.literal("Erreur lors de la recuperation de la cle de vote: " + e.getMessage()));
						return 0;
				}
		}

		private VoteConfigData loadConfig() throws IOException {
				if (!Files.exists(configPath)) {
						return new VoteConfigData();
				}
				try (Reader reader = Files.newBufferedReader(configPath, StandardCharsets.UTF_8)) {
						VoteConfigData config = GSON.fromJson(reader, VoteConfigData.class);
						// If the file parses to null, as an empty document does, the defaults are
						// used instead.
						return config != null ? config : new VoteConfigData();
				}
		}

		private VoteStateData loadState() throws IOException {
				Files.createDirectories(statePath.getParent());
				if (!Files.exists(statePath)) {
						return new VoteStateData();
				}
				try (Reader reader = Files.newBufferedReader(statePath, StandardCharsets.UTF_8)) {
						VoteStateData state = GSON.fromJson(reader, VoteStateData.class);
						if (state == null) {
								return new VoteStateData();
						}
						// A file without a players key leaves the map null. Replacing it keeps the
						// lookup in claimVoteReward from failing.
						if (state.players == null) {
								state.players = new LinkedHashMap<>();
						}
						return state;
				}
		}

		private void saveState(VoteStateData state) throws IOException {
				Files.createDirectories(statePath.getParent());
				try (Writer writer = Files.newBufferedWriter(statePath, StandardCharsets.UTF_8)) {
						GSON.toJson(state, writer);
				}
		}

		private boolean runRewardCommand(MinecraftServer server, String playerName, String template) {
				String trimmed = template == null ? "" : template.trim();
				if (trimmed.isEmpty()) {
						return false;
				}
				// Runs as the server with its feedback suppressed. A true result only means that a
				// non-blank template was dispatched, not that the command succeeded.
				CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
				server.getCommands().performPrefixedCommand(source, trimmed.replace("{player}", playerName));
				return true;
		}
}
