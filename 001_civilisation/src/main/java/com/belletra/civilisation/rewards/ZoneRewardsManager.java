/*
 * Tracks weekly zone rewards for teams: a source file in the config folder lists each team's zones
 * and reward payloads, and a state file records which rewards are unlocked and claimed. Each tick
 * pass and each claim follow the same path: load the source, load the state, rebuild the state
 * from the source while carrying over flags, run the Saturday unlock, and write the state only if
 * something changed. Only a team leader can claim, and the leader receives each unlocked,
 * unclaimed reward through server commands.
 */
package com.belletra.civilisation.rewards;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.temporal.TemporalField;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ZoneRewardsManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Minimum wall-clock gap between two tick passes; ticks in between return at once.
     */
    private static final long CHECK_INTERVAL_MS = 10_000L;
    private final Path sourcePath = FMLPaths.CONFIGDIR.get().resolve("civilisation").resolve("zone-rewards-source.json");
    private final Path statePath = Path.of("/var/www/html/civilisation/api/zone_rewards.json");

    /**
     * Starts at 0, so the first tick after startup always runs a pass.
     */
    private long lastCheckAt;
    private FileTime lastSourceModified;

    public void onServerTick(ServerTickEvent.Post event) {
        long now = System.currentTimeMillis();
        // The spacing is measured in wall-clock milliseconds rather than in ticks, so it stays
        // near 10 seconds even when ticks slow down.
        if (now - lastCheckAt < CHECK_INTERVAL_MS) {
            return;
        }
        lastCheckAt = now;

        try {
            ZoneRewardsSourceData source = loadSource();
            // With no source file there is nothing to synchronize, and the state file is left
            // untouched.
            if (source == null) {
                return;
            }
            ZoneRewardsStateData state = loadState();
            boolean changed = synchronizeStateWithSource(state, source);
            // The |= runs the unlock even when synchronization has already reported a change.
            changed |= unlockRewardsIfNeeded(state);
            if (changed) {
                saveState(state);
            }
        } catch (Exception ex) {
            // Errors are reported to the server console through sendSystemMessage, and the next
            // pass retries after the interval.
            event.getServer().sendSystemMessage(Component.literal("[Civilisation] Erreur bonus-zone: " + ex.getMessage()));
        }
    }

    public int claimAllRewards(ServerPlayer player) {
        try {
            ZoneRewardsSourceData source = loadSource();
            if (source == null) {
                player.sendSystemMessage(Component.literal("Aucune source de recompenses de zone n'est disponible."));
                return 0;
            }

            ZoneRewardsStateData state = loadState();
            boolean changed = synchronizeStateWithSource(state, source);
            changed |= unlockRewardsIfNeeded(state);

            // Only a player whose name matches a team's leader_mc_name, ignoring case, can claim;
            // the first matching team in file order wins.
            ZoneRewardsStateData.TeamRewardState teamState = findLeaderTeamState(state, player.getGameProfile().getName());
            if (teamState == null) {
                player.sendSystemMessage(Component.literal("Seul le chef d'equipe peut recuperer les recompenses de zone."));
                // Changes from the sync or the unlock are still saved even though the claim is
                // refused.
                if (changed) {
                    saveState(state);
                }
                return 0;
            }

            int claimedCount = 0;
            for (ZoneRewardsStateData.ZoneRewardState zoneState : teamState.zones) {
                for (ZoneRewardsStateData.RewardState rewardState : zoneState.rewards) {
                    // Locked rewards and already claimed ones are skipped, so a second claim in
                    // the same week gives nothing.
                    if (!rewardState.reward_unlocked || rewardState.reward_claimed) {
                        continue;
                    }
                    // giveReward returns true in every case, so each eligible reward is marked
                    // claimed once its commands have been dispatched, whatever their outcome.
                    if (giveReward(player.getServer(), player, rewardState.reward)) {
                        rewardState.reward_claimed = true;
                        rewardState._processed = true;
                        claimedCount++;
                        changed = true;
                        player.sendSystemMessage(Component.literal("Recompense recuperee pour la zone " + zoneState.zone_name + "."));
                    }
                }
            }

            if (changed) {
                saveState(state);
            }

            if (claimedCount == 0) {
                player.sendSystemMessage(Component.literal("Aucune recompense de zone disponible a recuperer."));
                return 0;
            }

            player.sendSystemMessage(Component.literal("Tu as recupere " + claimedCount + " recompense(s) de zone."));
            return claimedCount;
        } catch (Exception ex) {
            player.sendSystemMessage(Component.literal("Erreur lors de la recuperation des recompenses: " + ex.getMessage()));
            return 0;
        }
    }

    /**
     * Returns null only when the file is absent; an empty file parses to null and is replaced by
     * an empty source, so callers can loop over it.
     */
    private ZoneRewardsSourceData loadSource() throws IOException {
        if (!Files.exists(sourcePath)) {
            return null;
        }
        lastSourceModified = Files.getLastModifiedTime(sourcePath);
        try (Reader reader = Files.newBufferedReader(sourcePath, StandardCharsets.UTF_8)) {
            ZoneRewardsSourceData source = GSON.fromJson(reader, ZoneRewardsSourceData.class);
            return source != null ? source : new ZoneRewardsSourceData();
        }
    }

    private ZoneRewardsStateData loadState() throws IOException {
        Files.createDirectories(statePath.getParent());
        // A missing state file, an empty file and explicit null collections all become empty
        // containers, so the sync loops never meet null.
        if (!Files.exists(statePath)) {
            return new ZoneRewardsStateData();
        }
        try (Reader reader = Files.newBufferedReader(statePath, StandardCharsets.UTF_8)) {
            ZoneRewardsStateData state = GSON.fromJson(reader, ZoneRewardsStateData.class);
            if (state == null) {
                return new ZoneRewardsStateData();
            }
            if (state.teams == null) {
                state.teams = new LinkedHashMap<>();
            }
            if (state.zones_libres == null) {
                state.zones_libres = new ArrayList<>();
            }
            return state;
        }
    }

    private void saveState(ZoneRewardsStateData state) throws IOException {
        Files.createDirectories(statePath.getParent());
        try (Writer writer = Files.newBufferedWriter(statePath, StandardCharsets.UTF_8)) {
            GSON.toJson(state, writer);
        }
    }

    private boolean synchronizeStateWithSource(ZoneRewardsStateData state, ZoneRewardsSourceData source) {
        boolean changed = false;
        // Maps each zone_id to its previous reward list across all teams and the neutral zones, so
        // a zone keeps its flags when it moves between teams or becomes neutral; for a duplicate
        // zone_id the later entry wins, and neutral zones come last.
        Map<Integer, List<ZoneRewardsStateData.RewardState>> oldRewardsByZone = new LinkedHashMap<>();
        for (ZoneRewardsStateData.TeamRewardState team : state.teams.values()) {
            for (ZoneRewardsStateData.ZoneRewardState zone : team.zones) {
                oldRewardsByZone.put(zone.zone_id, zone.rewards);
            }
        }
        for (ZoneRewardsStateData.ZoneRewardState zone : state.zones_libres) {
            oldRewardsByZone.put(zone.zone_id, zone.rewards);
        }

        Map<String, ZoneRewardsStateData.TeamRewardState> newTeams = new LinkedHashMap<>();
        for (Map.Entry<String, ZoneRewardsSourceData.TeamRewardSource> entry : source.teams.entrySet()) {
            String teamId = entry.getKey();
            ZoneRewardsSourceData.TeamRewardSource teamSource = entry.getValue();
            ZoneRewardsStateData.TeamRewardState teamState = new ZoneRewardsStateData.TeamRewardState();
            teamState.team_name = teamSource.team_name;
            teamState.leader_id = teamSource.leader_id;
            teamState.leader_mc_name = teamSource.leader_mc_name;
            // Teams, zones and payloads come only from the source; a team absent from the source
            // drops out of the state, and its zones' flags go with it.
            for (ZoneRewardsSourceData.ZoneRewardSource zoneSource : teamSource.zones) {
                teamState.zones.add(buildZoneState(zoneSource, oldRewardsByZone.get(zoneSource.zone_id)));
            }
            newTeams.put(teamId, teamState);
        }

        List<ZoneRewardsStateData.ZoneRewardState> newNeutralZones = new ArrayList<>();
        for (ZoneRewardsSourceData.ZoneRewardSource zoneSource : source.zones_libres) {
            newNeutralZones.add(buildZoneState(zoneSource, oldRewardsByZone.get(zoneSource.zone_id)));
        }

        // Compares by serialized JSON, so any difference in content or order counts as a change,
        // and the new structure then replaces the old one whole.
        if (!GSON.toJson(state.teams).equals(GSON.toJson(newTeams))) {
            state.teams = newTeams;
            changed = true;
        }
        if (!GSON.toJson(state.zones_libres).equals(GSON.toJson(newNeutralZones))) {
            state.zones_libres = newNeutralZones;
            changed = true;
        }
        return changed;
    }

    private ZoneRewardsStateData.ZoneRewardState buildZoneState(ZoneRewardsSourceData.ZoneRewardSource zoneSource, List<ZoneRewardsStateData.RewardState> previousRewards) {
        ZoneRewardsStateData.ZoneRewardState zoneState = new ZoneRewardsStateData.ZoneRewardState();
        zoneState.zone_id = zoneSource.zone_id;
        zoneState.zone_name = zoneSource.zone_name;
        for (int i = 0; i < zoneSource.rewards.size(); i++) {
            ZoneRewardsStateData.RewardState rewardState = new ZoneRewardsStateData.RewardState();
            // Flags are matched by position, not by payload: if a zone had two rewards and the
            // source now lists three, index 2 starts locked and unclaimed, and reordering the
            // source moves flags onto different payloads.
            ZoneRewardsStateData.RewardState previous = previousRewards != null && i < previousRewards.size() ? previousRewards.get(i) : null;
            rewardState.reward_unlocked = previous != null && previous.reward_unlocked;
            rewardState.reward_claimed = previous != null && previous.reward_claimed;
            rewardState._processed = previous != null && previous._processed;
            rewardState.reward = zoneSource.rewards.get(i);
            zoneState.rewards.add(rewardState);
        }
        return zoneState;
    }

    private boolean unlockRewardsIfNeeded(ZoneRewardsStateData state) {
        LocalDate today = LocalDate.now();
        // Déblocage hebdomadaire, le samedi uniquement
        if (today.getDayOfWeek().getValue() != 6) {
            return false;
        }
        TemporalField isoWeek = WeekFields.ISO.weekOfWeekBasedYear();
        // The key is the ISO week-based year, then -W, then the unpadded week number; comparing it
        // to last_reset limits the unlock to the first pass on each Saturday.
        String currentWeek = today.get(WeekFields.ISO.weekBasedYear()) + "-W" + today.get(isoWeek);
        if (currentWeek.equals(state.last_reset)) {
            return false;
        }

        // Only team zones are unlocked; neutral zones in zones_libres keep whatever flags they
        // had.
        for (ZoneRewardsStateData.TeamRewardState teamState : state.teams.values()) {
            for (ZoneRewardsStateData.ZoneRewardState zoneState : teamState.zones) {
                for (ZoneRewardsStateData.RewardState rewardState : zoneState.rewards) {
                    // Claimed rewards stay claimed, so this pass does not offer a reward that was
                    // already taken.
                    if (!rewardState.reward_claimed) {
                        rewardState.reward_unlocked = true;
                    }
                }
            }
        }
        state.last_reset = currentWeek;
        return true;
    }

    private boolean giveReward(MinecraftServer server, ServerPlayer player, ZoneRewardsSourceData.RewardPayload reward) {
        // A server-level source with suppressed output runs the commands with server permissions
        // and without echoing their feedback.
        CommandSourceStack source = server.createCommandSourceStack().withSuppressedOutput();
        if (reward.items != null) {
            for (ZoneRewardsSourceData.ItemReward item : reward.items) {
                ResourceLocation itemId = item.id != null ? ResourceLocation.tryParse(item.id.trim()) : null;
                // Items with a missing or unparseable id are skipped, and the rest of the reward
                // is still given.
                if (itemId == null) {
                    continue;
                }
                server.getCommands().performPrefixedCommand(source, "give " + player.getGameProfile().getName() + " " + itemId + " " + item.amount);
            }
        }
        // A null or non-positive money value grants no money.
        if (reward.money != null && reward.money > 0) {
            server.getCommands().performPrefixedCommand(source, "eco ajouter " + player.getGameProfile().getName() + " " + reward.money);
        }
        return true;
    }

    private ZoneRewardsStateData.TeamRewardState findLeaderTeamState(ZoneRewardsStateData state, String playerName) {
        for (ZoneRewardsStateData.TeamRewardState teamState : state.teams.values()) {
            if (teamState.leader_mc_name != null && teamState.leader_mc_name.equalsIgnoreCase(playerName)) {
                return teamState;
            }
        }
        return null;
    }
}
