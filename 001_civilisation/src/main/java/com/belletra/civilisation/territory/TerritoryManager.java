/*
 * Keeps the state of capturable territory zones, teams, alliances and research for a NeoForge
 * Minecraft server, stores it as JSON, and drives it from the server tick. Admin and team commands
 * change the shared State and then call save. onServerTick runs at most once per 200 ms. In that
 * pass it completes research, advances captures at zone towers, applies effects inside owned
 * zones, accrues production once a minute, hands pending items and Unios to online members, and
 * saves every 15 seconds. Teams are keyed by lowercased name and zones by a case-insensitive id.
 * Alliances use directional "owner->target" keys that are checked in both orders.
 */
package com.belletra.civilisation.territory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belletra.civilisation.capture.CaptureSyncData;
import com.belletra.civilisation.economy.EconomyData;
import com.belletra.civilisation.economy.EconomyManager;
import com.belletra.civilisation.research.ResearchData;
import com.belletra.civilisation.upgrade.ProductionGui;
import com.belletra.civilisation.upgrade.UpgradeData;
import com.belletra.civilisation.upgrade.ZoneUpgradeManager;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * One instance owns the State. The public upgradeData and researchData objects are handed to
 * ZoneUpgradeManager and ProductionGui, or summed for research effects, while captures, defense
 * and production are computed.
 */
public final class TerritoryManager {
    /**
     * The pretty-printing Gson instance is used both to read the territory object and to write the
     * whole file tree, so the file stays readable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * How often onServerTick writes the file. Admin and team actions also save immediately.
     */
    private static final long SAVE_INTERVAL_MS = 15000L;
    /**
     * Production accrues once per minute of wall-clock time. Distribution happens on every
     * throttled pass.
     */
    private static final long PRODUCTION_INTERVAL_MS = 60000L;
    /**
     * The time a capture takes to go from 0 to 1 at speed 1.0. At the 0.2 speed floor a capture
     * takes 600 seconds.
     */
    private static final long CAPTURE_BASE_MS = 120000L;
    /**
     * The minimum wall-clock gap between two processing passes. Server ticks that fall inside this
     * gap only run Zone.migrate.
     */
    private static final long TICK_GUARD_MS = 200L;
    /**
     * The territory state lives under this key. The legacy top-level arrays of the same file
     * (zones, teams, players, subclaims) are only read by migrateFromCaptureRoot.
     */
    private static final String TERRITORY_KEY = "territory_state";
    /**
     * The file path resolves to config/civilisation/capture-sync.json under the game's config
     * directory.
     */
    private final Path dataPath = FMLPaths.CONFIGDIR.get().resolve("civilisation").resolve("capture-sync.json");
    private final TerritoryManager.State state = new TerritoryManager.State();
    /**
     * Holds one corner selection per admin UUID, filled by setPos1 and setPos2 and read by
     * createZone.
     */
    private final Map<UUID, TerritoryManager.Selection> adminSelections = new ConcurrentHashMap<>();
    /**
     * Holds at most one running capture per zone id. This map is not saved, so a restart discards
     * all capture progress.
     */
    private final Map<String, TerritoryManager.ActiveCapture> activeCaptures = new HashMap<>();
    public final UpgradeData upgradeData = new UpgradeData();
    public final ResearchData researchData = new ResearchData();
    /**
     * All three timestamps start at 0. As a result, the first pass after startup saves and
     * produces right away.
     */
    private long lastSaveMs = 0L;
    private long lastProductionMs = 0L;
    private long lastTickMs = 0L;

    /**
     * Loading runs during construction. An unreadable or malformed file makes the constructor
     * throw IllegalStateException.
     */
    public TerritoryManager() {
        this.load();
    }

    public void onServerTick(ServerTickEvent.Post event) {
        long now = System.currentTimeMillis();

        // Zone.migrate runs on every server tick, even inside the throttle window. It has no
        // effect once a zone has productions or no legacy resource.
        for (TerritoryManager.Zone z : this.state.zones) {
            z.migrate();
        }

        if (now - this.lastTickMs >= TICK_GUARD_MS) {
            this.lastTickMs = now;
            // The order of these calls matters. Research finishes first, so a newly completed
            // bonus already counts in this capture step. Production runs before distribution, so
            // items made this pass go out right away if members are online.
            this.processResearch(event, now);
            this.processCapture(event, now);
            this.processDefense(event, now);
            this.processProduction(now);
            this.distributeItems(event);
            // The periodic save is checked only inside the throttled block, so the real interval
            // can be up to one throttle step longer than 15 seconds.
            if (now - this.lastSaveMs >= SAVE_INTERVAL_MS) {
                this.save();
                this.lastSaveMs = now;
            }
        }
    }

    /**
     * A respawn ends every capture the player started. The progress is dropped, not handed to a
     * teammate.
     */
    public void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            this.activeCaptures.values().removeIf(c -> c.playerUuid.equals(player.getUUID()));
        }
    }

    /**
     * Stores the admin's current block as the first corner. Whichever of setPos1 or setPos2 ran
     * last decides the selection's dimension.
     */
    public void setPos1(ServerPlayer admin) {
        TerritoryManager.Selection sel = this.adminSelections.computeIfAbsent(admin.getUUID(), k -> new TerritoryManager.Selection());
        sel.pos1 = admin.blockPosition();
        sel.dim = admin.serverLevel().dimension().location().toString();
    }

    public void setPos2(ServerPlayer admin) {
        TerritoryManager.Selection sel = this.adminSelections.computeIfAbsent(admin.getUUID(), k -> new TerritoryManager.Selection());
        sel.pos2 = admin.blockPosition();
        sel.dim = admin.serverLevel().dimension().location().toString();
    }

    /**
     * Builds an inclusive box from the two corners, whatever order they were set in. For example,
     * (10,64,-5) and (0,70,5) give min (0,64,-5) and max (10,70,5). Returns false unless both
     * corners and a dimension exist.
     */
    public boolean createZone(ServerPlayer admin, String id, String name, String type, String resource) {
        TerritoryManager.Selection sel = this.adminSelections.get(admin.getUUID());
        if (sel != null && sel.pos1 != null && sel.pos2 != null && sel.dim != null) {
            TerritoryManager.Zone z = new TerritoryManager.Zone();
            // The id is stored lowercased, while name, type and resource are kept as given.
            z.id = id.toLowerCase(Locale.ROOT);
            z.name = name;
            z.type = type;
            z.resource = resource;
            z.dimension = sel.dim;
            z.minX = Math.min(sel.pos1.getX(), sel.pos2.getX());
            z.minY = Math.min(sel.pos1.getY(), sel.pos2.getY());
            z.minZ = Math.min(sel.pos1.getZ(), sel.pos2.getZ());
            z.maxX = Math.max(sel.pos1.getX(), sel.pos2.getX());
            z.maxY = Math.max(sel.pos1.getY(), sel.pos2.getY());
            z.maxZ = Math.max(sel.pos1.getZ(), sel.pos2.getZ());
            // A zone with the same id, compared case-insensitively, is replaced by the new one.
            // Its tower, owner, upgrades and productions are lost, because the new Zone starts
            // with default fields.
            this.state.zones.removeIf(zone -> zone.id.equalsIgnoreCase(z.id));
            this.state.zones.add(z);
            this.save();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stores the admin's exact position as the capture tower. It also rebinds the zone's dimension
     * to the admin's current one. A tower placed exactly at 0,0,0 would read as no tower in
     * hasTower.
     */
    public boolean setTower(ServerPlayer admin, String zoneId) {
        TerritoryManager.Zone zone = this.findZone(zoneId);
        if (zone == null) return false;

        zone.towerX = admin.getX();
        zone.towerY = admin.getY();
        zone.towerZ = admin.getZ();
        zone.dimension = admin.serverLevel().dimension().location().toString();

        this.save();
        return true;
    }

    /**
     * A null argument leaves that field unchanged. A new resource only becomes a production
     * through Zone.migrate, and only while productions is empty.
     */
    public boolean setZoneConfig(String zoneId, String type, String resource) {
        TerritoryManager.Zone zone = this.findZone(zoneId);
        if (zone == null) return false;

        if (type != null) zone.type = type;
        if (resource != null) zone.resource = resource;
        this.save();
        return true;
    }

    /**
     * Refuses a blank name or a name that already exists ignoring case. The map key is lowercased,
     * the display name is kept as typed, and the leader is added to members in lowercase.
     */
    public boolean createTeam(String team, String leader) {
        String t = this.norm(team);
        if (t != null && !this.state.teams.containsKey(t)) {
            TerritoryManager.TeamData td = new TerritoryManager.TeamData();
            td.name = team;
            td.leader = leader;
            td.members.add(leader.toLowerCase(Locale.ROOT));
            this.state.teams.put(t, td);
            this.save();
            return true;
        } else {
            return false;
        }
    }

    /**
     * leaveTeam runs first and removes the player from every team, the target included, so the
     * player ends up in exactly this one. That call may save once and this method saves again.
     */
    public boolean joinTeam(String team, String player) {
        TerritoryManager.TeamData td = this.state.teams.get(this.norm(team));
        if (td == null) {
            return false;
        } else {
            this.leaveTeam(player);
            td.members.add(player.toLowerCase(Locale.ROOT));
            this.save();
            return true;
        }
    }

    /**
     * Returns true if the lowercased name was removed from at least one team. The team's leader
     * field is not touched, so a leader who leaves stays recorded as leader.
     */
    public boolean leaveTeam(String player) {
        String p = player.toLowerCase(Locale.ROOT);
        boolean removed = false;

        for (TerritoryManager.TeamData td : this.state.teams.values()) {
            removed |= td.members.remove(p);
        }
        if (removed) this.save();
        return removed;
    }

    /**
     * Both teams must exist and differ. After lowercasing, the permission must be one of the three
     * accepted words.
     */
    public boolean inviteAlliance(String ownerTeam, String targetTeam, String permission) {
        String o = this.norm(ownerTeam);
        String t = this.norm(targetTeam);
        if (o != null && t != null && !o.equals(t) && this.state.teams.containsKey(o) && this.state.teams.containsKey(t)) {
            String perm = this.norm(permission);
            if (!"passage".equals(perm) && !"visiteur".equals(perm) && !"coequipier".equals(perm)) {
                return false;
            } else {
                // Invites are keyed by target team, so a new invite to the same target replaces
                // the previous owner and permission. Each target has at most one pending invite.
                this.state.allianceInvites.put(t, o);
                this.state.allianceInvitePermissions.put(t, perm);
                this.save();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * The invite and its permission are taken out before the owner is checked, so the pending
     * invite is gone either way. For example, if red invites blue with "visiteur", accepting
     * stores alliances["red->blue"] = "visiteur". A missing permission defaults to "passage".
     */
    public boolean acceptAlliance(String targetTeam) {
        String target = this.norm(targetTeam);
        String owner = this.state.allianceInvites.remove(target);
        String permission = this.state.allianceInvitePermissions.remove(target);
        if (owner == null) {
            return false;
        } else {
            this.state.alliances.put(this.pair(owner, target), permission == null ? "passage" : permission);
            this.save();
            return true;
        }
    }

    /**
     * The key is directional, so both orders are tried. The file is saved even when nothing was
     * removed.
     */
    public boolean breakAlliance(String teamA, String teamB) {
        boolean removed = this.state.alliances.remove(this.pair(this.norm(teamA), this.norm(teamB))) != null;
        if (!removed) {
            removed = this.state.alliances.remove(this.pair(this.norm(teamB), this.norm(teamA))) != null;
        }

        this.save();
        return removed;
    }

    /**
     * Each TeamView gets copies of stocks and researchDone, so callers cannot change the stored
     * collections. Members are reported only as a count.
     */
    public List<TerritoryManager.TeamView> listTeams() {
        List<TerritoryManager.TeamView> out = new ArrayList<>();

        for (Entry<String, TerritoryManager.TeamData> e : this.state.teams.entrySet()) {
            TerritoryManager.TeamData td = e.getValue();
            out.add(new TerritoryManager.TeamView(td.name, td.leader, td.members.size(), td.activeResearchId, td.activeResearchEndsAt, new LinkedHashMap<>(td.stocks), new LinkedHashSet<>(td.researchDone)));
        }

        return out;
    }

    /**
     * Each entry reads like "red->blue (passage)", using the stored lowercased keys.
     */
    public List<String> listAlliances() {
        List<String> out = new ArrayList<>();
        this.state.alliances.forEach((k, v) -> out.add(k + " (" + v + ")"));
        return out;
    }

    /**
     * Lists display names sorted case-insensitively.
     */
    public List<String> listTeamNames() {
        return this.state.teams.values().stream().map(t -> t.name).sorted(String::compareToIgnoreCase).toList();
    }

    /**
     * Returns the permission stored in either direction, or null when the two teams are not
     * allied.
     */
    public String getAlliancePermissionBetween(String teamA, String teamB) {
        String ab = this.state.alliances.get(this.pair(this.norm(teamA), this.norm(teamB)));
        if (ab != null) {
            return ab;
        } else {
            return this.state.alliances.get(this.pair(this.norm(teamB), this.norm(teamA)));
        }
    }

    public String getIncomingInviteOwner(String targetTeam) {
        return this.state.allianceInvites.get(this.norm(targetTeam));
    }

    public String getIncomingInvitePermission(String targetTeam) {
        return this.state.allianceInvitePermissions.get(this.norm(targetTeam));
    }

    /**
     * Accepts only if the pending invite for targetTeam came from ownerTeam, compared after
     * normalizing. If no invite exists and ownerTeam is blank, both sides are null and count as
     * equal, but acceptAlliance then finds no owner and returns false.
     */
    public boolean acceptAllianceFrom(String targetTeam, String ownerTeam) {
        String target = this.norm(targetTeam);
        String owner = this.state.allianceInvites.get(target);
        if (!Objects.equals(owner, this.norm(ownerTeam))) {
            return false;
        } else {
            return this.acceptAlliance(targetTeam);
        }
    }

    /**
     * Returns the state's own list, so changes made by callers change and later save the live
     * zones.
     */
    public List<TerritoryManager.Zone> getZones() {
        return this.state.zones;
    }

    /**
     * A missing resource counts as 0 and the resource name is lowercased. Nothing is saved here,
     * so the deduction reaches the file at the next periodic save or at any other save.
     */
    public boolean deductStock(String team, String resource, long amount) {
        TerritoryManager.TeamData td = this.state.teams.get(this.norm(team));
        if (td == null) return false;
        String res = resource.toLowerCase(Locale.ROOT);
        long current = td.stocks.getOrDefault(res, 0L);
        if (current < amount) return false;
        td.stocks.put(res, current - amount);
        return true;
    }

    public boolean toggleZoneCapture(String zoneId) {
        TerritoryManager.Zone z = this.findZone(zoneId);
        if (z == null) {
            return false;
        } else {
            z.captureEnabled = !z.captureEnabled;
            this.save();
            return true;
        }
    }

    /**
     * null, blank or "none" clears the owner. Otherwise the team must exist, and the zone stores
     * its display name rather than the lowercased key.
     */
    public boolean setZoneOwner(String zoneId, String ownerTeamOrNull) {
        TerritoryManager.Zone z = this.findZone(zoneId);
        if (z == null) {
            return false;
        } else {
            if (ownerTeamOrNull != null && !ownerTeamOrNull.isBlank() && !"none".equalsIgnoreCase(ownerTeamOrNull)) {
                String key = this.norm(ownerTeamOrNull);
                TerritoryManager.TeamData td = this.state.teams.get(key);
                if (td == null) {
                    return false;
                } else {
                    z.ownerTeam = td.name;
                    this.save();
                    return true;
                }
            } else {
                z.ownerTeam = null;
                this.save();
                return true;
            }
        }
    }

    /**
     * Returns null for an unknown or blank team. Otherwise it builds the same kind of snapshot as
     * listTeams.
     */
    public TerritoryManager.TeamView getTeamView(String team) {
        TerritoryManager.TeamData td = this.state.teams.get(this.norm(team));
        if (td == null) {
            return null;
        } else {
            return new TerritoryManager.TeamView(td.name, td.leader, td.members.size(), td.activeResearchId, td.activeResearchEndsAt, new LinkedHashMap<>(td.stocks), new LinkedHashSet<>(td.researchDone));
        }
    }

    /**
     * For each zone with a tower, looks at players in the zone's dimension within 6 blocks of the
     * tower (squared distance 36). It counts them per team and advances, restarts or drops the
     * zone's capture. Players without a team are not counted.
     */
    private void processCapture(ServerTickEvent.Post event, long now) {
        for (TerritoryManager.Zone zone : this.state.zones) {
            if (!zone.hasTower()) continue;

            // findLevel returns null when the dimension is unknown or not loaded, and such zones
            // are skipped this pass.
            ServerLevel level = this.findLevel(event, zone.dimension);
            if (level != null) {
                List<ServerPlayer> nearTower = level.players().stream()
                        .filter(player -> player.distanceToSqr(zone.towerX, zone.towerY, zone.towerZ) <= 36.0)
                        .toList();

                if (nearTower.isEmpty() || !zone.captureEnabled) {
                    // An empty tower area, or capture turned off on the zone, discards progress
                    // entirely rather than letting it decay.
                    this.activeCaptures.remove(zone.id);
                } else {
                    // Counts are keyed by team display name, the value returned by getPlayerTeam.
                    Map<String, Integer> counts = new HashMap<>();

                    for (ServerPlayer p : nearTower) {
                        String t = this.getPlayerTeam(p.getGameProfile().getName());
                        if (t != null) counts.merge(t, 1, Integer::sum);
                    }

                    // If none of the nearby players belong to a team, nothing changes: no capture
                    // starts and no running capture is touched.
                    if (!counts.isEmpty()) {
                        String dominant = counts.entrySet().stream()
                                .max(Entry.comparingByValue())
                                .map(Entry::getKey)
                                .orElse(null);

                        if (dominant != null && this.norm(dominant).equals(this.norm(zone.ownerTeam))) {
                            // The owner team at its own tower captures nothing and ends any
                            // capture in progress.
                            this.activeCaptures.remove(zone.id);
                        } else if (dominant != null) {
                            // enemyCount adds up every other team present. For example, red 3 and
                            // blue 1 give dominantCount 3 and enemyCount 1.
                            int dominantCount = counts.getOrDefault(dominant, 0);
                            int enemyCount = counts.values().stream().mapToInt(Integer::intValue).sum() - dominantCount;
                            TerritoryManager.ActiveCapture current = this.activeCaptures.get(zone.id);
                            // A new capture starts at progress 0 when none exists or another team
                            // now dominates. The first dominant-team player found becomes the
                            // capturer. Progress first grows on the next pass, measured from this
                            // pass's time.
                            if (current == null || !current.team.equals(dominant)) {
                                ServerPlayer starter = nearTower.stream()
                                        .filter(player -> dominant.equals(this.getPlayerTeam(player.getGameProfile().getName())))
                                        .findFirst()
                                        .orElse(null);

                                if (starter != null) {
                                    this.activeCaptures.put(
                                            zone.id, new TerritoryManager.ActiveCapture(zone.id, dominant, starter.getUUID(), 0.0, now)
                                    );
                                }
                            } else {
                                // The capture is only kept while its initiator stays within 6 blocks of the tower.
                                ServerPlayer capturer = event.getServer().getPlayerList().getPlayer(current.playerUuid);
                                // The capturer must still be online, in the zone's level and
                                // within 6 blocks. Otherwise the capture is dropped, even if
                                // teammates stay at the tower.
                                if (capturer == null
                                        || capturer.serverLevel() != level
                                        || capturer.distanceToSqr(zone.towerX, zone.towerY, zone.towerZ) > 36.0) {
                                    this.activeCaptures.remove(zone.id);
                                } else if (enemyCount > dominantCount) {
                                    // The combined rival teams outnumber the dominant one. For
                                    // example, red 2, blue 2 and green 1 with red chosen give
                                    // enemyCount 3 > 2, so the capture ends.
                                    this.activeCaptures.remove(zone.id);
                                } else {
                                    // delta is the real time since the last progress step, clamped
                                    // at 0 in case the clock moves backwards.
                                    long delta = Math.max(0L, now - current.lastTickMs);
                                    // Each extra dominant player adds 0.15 to the speed and each
                                    // rival player removes 0.1. Research and upgrade bonuses then
                                    // apply. For example, red 3 and blue 1 with no bonuses give 1
                                    // + 0.30 - 0.10 = 1.2.
                                    double speed = 1.0;
                                    speed += Math.max(0, dominantCount - 1) * 0.15;
                                    speed -= Math.max(0, enemyCount) * 0.1;
                                    speed += this.getCaptureBonus(dominant);
                                    speed -= this.getEnemySlowBonusAgainst(zone.ownerTeam, dominant);
                                    speed += ZoneUpgradeManager.getCaptureSpeedBonus(zone, this.upgradeData);

                                    speed -= ZoneUpgradeManager.getCaptureResistance(zone, this.upgradeData);

                                    // The speed floor of 0.2 means a capture always progresses,
                                    // however strong the defender's resistance.
                                    speed = Math.max(0.2, speed);
                                    // Progress grows by delta / 120000 times speed, capped at 1.
                                    // For example, 200 ms at speed 1.2 adds 0.002, so a full
                                    // capture takes 100 seconds.
                                    double progress = Math.min(1.0, current.progress + delta / (double) CAPTURE_BASE_MS * speed);
                                    this.activeCaptures.put(
                                            zone.id, new TerritoryManager.ActiveCapture(zone.id, dominant, current.playerUuid, progress, now)
                                    );
                                    // Capture is enabled on the zone, so processDefense
                                    // protects it for the new owner in this same pass. dominant
                                    // is a team display name as returned by getPlayerTeam.
                                    if (progress >= 1.0) {
                                        // A full capture transfers ownership and clears the
                                        // capture entry. Only players in that zone's level get the
                                        // announcement, and the new owner is saved at once.
                                        zone.ownerTeam = dominant;
                                        zone.captureEnabled = true;
                                        this.activeCaptures.remove(zone.id);
                                        level.players()
                                                .forEach(
                                                        player -> player.sendSystemMessage(
                                                                Component.literal("Zone capturée: " + zone.name + " par " + dominant)
                                                        )
                                                );
                                        this.save();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Inside owned zones with capture enabled, players who belong to a team but are neither the
     * owner team nor allied with it get poison, slowness and periodic fire. Allies and owners get
     * the zone's bonus effects. Players without a team are left alone.
     */
    private void processDefense(ServerTickEvent.Post event, long now) {
        for (TerritoryManager.Zone zone : this.state.zones) {
            if (zone.ownerTeam != null && zone.captureEnabled) {
                ServerLevel level = this.findLevel(event, zone.dimension);
                if (level != null) {
                    // The upgrade level sets the strength of the hostile effects applied below.
                    int damageAmplifier = ZoneUpgradeManager.getDefenseDamageLevel(zone, this.upgradeData);

                    for (ServerPlayer p : level.players()) {
                        // Positions are tested only against zones in the player's own level,
                        // because players come from the zone's level.
                        if (this.isInside(zone, p.blockPosition())) {
                            String playerTeam = this.getPlayerTeam(p.getGameProfile().getName());
                            if (playerTeam != null) {
                                // Any alliance in either direction counts, whatever its stored
                                // permission. The owner team's own members count as allied too.
                                boolean allied = this.isAllied(playerTeam, zone.ownerTeam)
                                        || this.norm(playerTeam).equals(this.norm(zone.ownerTeam));
                                if (!allied) {
                                    // The effects last 60 ticks (3 seconds) and are refreshed on
                                    // each pass while the player stays inside. Poison is one level
                                    // below the upgrade level, floored at 0. For example, level 0
                                    // gives poison 0 and slowness 0, and level 3 gives poison 2
                                    // and slowness 3.
                                    p.addEffect(new MobEffectInstance(MobEffects.POISON, 60, Math.max(0, damageAmplifier - 1), false, true));
                                    p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, damageAmplifier, false, true));
                                    // Fire applies only when the wall-clock second is a multiple
                                    // of 5, which is about one second in five. It gives at least
                                    // 40 ticks (2 seconds) of burning.
                                    if (now / 1000L % 5L == 0L) {
                                        p.setRemainingFireTicks(Math.max(p.getRemainingFireTicks(), 40));
                                    }
                                } else {
                                    // Bonus effects last 80 ticks and have particles hidden.
                                    // Because passes repeat every 200 ms, they stay active while
                                    // the player remains inside.
                                    if (ZoneUpgradeManager.hasBonus(zone, "bonus_regen")) {
                                        p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 80, 0, false, false));
                                    }

                                    if (ZoneUpgradeManager.hasBonus(zone, "bonus_speed")) {
                                        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 80, 0, false, false));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Once a minute, every owned zone whose owner team exists adds its item production and base
     * Unios to that team's pending totals. distributeItems later hands these out.
     */
    private void processProduction(long now) {
        if (now - this.lastProductionMs >= PRODUCTION_INTERVAL_MS) {
            this.lastProductionMs = now;

            for (TerritoryManager.Zone zone : this.state.zones) {
                if (zone.ownerTeam != null) {
                    TerritoryManager.TeamData team = this.state.teams.get(this.norm(zone.ownerTeam));
                    if (team != null) {
                        // The team snapshot is taken once per zone and passed to computeQtyFor
                        // with the upgrade data.
                        TerritoryManager.TeamView tv = this.getTeamView(zone.ownerTeam);
                        if (zone.productions != null) {
                            for (ZoneProduction prod : zone.productions) {
                                if (prod.itemId != null && !prod.itemId.isBlank()) {
                                    Item item = ZoneUpgradeManager.resolveItem(prod.itemId);
                                    if (item != null && item != Items.AIR) {
                                        int qty = ProductionGui.computeQtyFor(prod, zone, tv, this.upgradeData);
                                        // Quantities add up under the lowercased item id across
                                        // minutes for as long as no member is online to receive
                                        // them.
                                        team.pendingItems.merge(prod.itemId.toLowerCase(Locale.ROOT), (long)qty, Long::sum);
                                    }
                                }
                            }
                        }

                        if (zone.baseProductionUnios > 0L) {
                            long base = zone.baseProductionUnios;
                            long resPct = this.getUniosBonusPct(zone.ownerTeam);
                            double upgPct = ZoneUpgradeManager.getProductionBonus(zone, this.upgradeData) * 100.0;
                            // Research percent uses integer math and the upgrade percent is
                            // truncated. For example, base 100 with research 10% and upgrade 25.0%
                            // gives 100 + 10 + 25 = 135. Base 7 with 10% adds 0 from research. The
                            // result is never below 1.
                            long unios = Math.max(1L, base + base * resPct / 100L + (long)(base * upgPct / 100.0));
                            // pendingUnios is transient, so Unios that were never distributed are
                            // not written to the file.
                            team.pendingUnios += unios;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on every throttled pass. For each team with pending items or Unios, it gathers online
     * members across all levels and splits the totals between them. It then clears the pending
     * values.
     */
    private void distributeItems(ServerTickEvent.Post event) {
        for (Entry<String, TerritoryManager.TeamData> entry : this.state.teams.entrySet()) {
            String teamName = entry.getKey();
            TerritoryManager.TeamData team = entry.getValue();
            if (!team.pendingItems.isEmpty() || team.pendingUnios > 0L) {
                List<ServerPlayer> online = new ArrayList<>();

                for (ServerLevel level : event.getServer().getAllLevels()) {
                    for (ServerPlayer p : level.players()) {
                        // Team keys are lowercased, so they are compared with the normalized team
                        // name of each player. Players without a team give null and never match.
                        if (teamName.equalsIgnoreCase(this.norm(this.getPlayerTeam(p.getGameProfile().getName())))) {
                            online.add(p);
                        }
                    }
                }

                // Pending production is kept until at least one team member is online.
                if (!online.isEmpty()) {
                    // While no member is online, nothing is cleared and the pending totals keep
                    // growing.
                    for (Entry<String, Long> itemEntry : team.pendingItems.entrySet()) {
                        Item item = ZoneUpgradeManager.resolveItem(itemEntry.getKey());
                        if (item != null && item != Items.AIR) {
                            long total = itemEntry.getValue();
                            // Each item is split by integer division and every player gets at
                            // least 1. For example, 25 items across 3 players gives 8 each.
                            long perPlayer = Math.max(1L, total / online.size());

                            for (ServerPlayer p : online) {
                                int stack;
                                // Items are handed out in stacks no larger than the item's maximum
                                // stack size. For example, 130 with a maximum of 64 gives 64, 64
                                // and 2. A stack that does not fit in the inventory is dropped at
                                // the player.
                                for (long toGive = perPlayer; toGive > 0L; toGive -= stack) {
                                    stack = (int)Math.min(toGive, item.getDefaultMaxStackSize());
                                    ItemStack is = new ItemStack(item, stack);
                                    if (!p.getInventory().add(is)) {
                                        p.drop(is, false);
                                    }
                                }
                            }
                        }
                    }

                    // Cleared after the loop, including ids that no longer resolve to an item, so
                    // those entries are dropped.
                    team.pendingItems.clear();
                    if (team.pendingUnios > 0L) {
                        EconomyData eco = EconomyData.get(event.getServer());
                        // Unios are split like items and credited through EconomyData. The
                        // scoreboard is refreshed and each player is told their share.
                        long perPlayer = Math.max(1L, team.pendingUnios / online.size());

                        for (ServerPlayer p : online) {
                            eco.addBalance(p.getUUID(), perPlayer);
                            EconomyManager.syncScoreboard(p);
                            p.sendSystemMessage(Component.literal("§6+§e" + perPlayer + " Unios §7(production de zone)"));
                        }

                        team.pendingUnios = 0L;
                    }
                }
            }
        }
    }

    /**
     * Finishes every active research whose stored end time has passed. It records the research as
     * done, saves, and notifies the team's online members in all levels by display name, falling
     * back to the research id.
     */
    private void processResearch(ServerTickEvent.Post event, long now) {
        for (Entry<String, TerritoryManager.TeamData> entry : this.state.teams.entrySet()) {
            TerritoryManager.TeamData td = entry.getValue();
            if (td.activeResearchId != null && now >= td.activeResearchEndsAt) {
                String completedId = td.activeResearchId;
                td.researchDone.add(completedId);
                td.activeResearchId = null;
                td.activeResearchEndsAt = 0L;
                this.save();
                String researchName = this.researchData.find(completedId).map(e -> e.displayName).orElse(completedId);

                for (ServerLevel level : event.getServer().getAllLevels()) {
                    for (ServerPlayer p : level.players()) {
                        String playerTeam = this.getPlayerTeam(p.getGameProfile().getName());
                        if (playerTeam != null && this.norm(playerTeam).equals(this.norm(entry.getKey()))) {
                            p.sendSystemMessage(Component.literal("§b§l🔬 Recherche terminée: §f" + researchName + " §b!"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Refuses an unknown team or a team that already has a research running. The end time is
     * absolute wall-clock time and is saved, so research that ends while the server is off
     * completes on the first pass after startup.
     */
    public boolean startResearchDynamic(String team, String researchId, long durationMs) {
        TerritoryManager.TeamData td = this.state.teams.get(this.norm(team));
        if (td != null && td.activeResearchId == null) {
            td.activeResearchId = researchId;
            td.activeResearchEndsAt = System.currentTimeMillis() + durationMs;
            this.save();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds up the CAPTURE_SPEED effects of the attacking team's completed research. The sum is
     * added directly to the capture speed multiplier.
     */
    private double getCaptureBonus(String team) {
        TerritoryManager.TeamData td = this.state.teams.get(this.norm(team));
        if (td == null) return 0.0;
        return this.researchData.sumEffect(td.researchDone, ResearchData.EffectType.CAPTURE_SPEED);
    }

    /**
     * Depends only on the owner team's completed CAPTURE_RESIST research and is subtracted from
     * the attacker's speed. An unowned zone, or an owner missing from the team map, gives 0.
     */
    private double getEnemySlowBonusAgainst(String ownerTeam, String attackerTeam) {
        if (ownerTeam == null) return 0.0;
        TerritoryManager.TeamData owner = this.state.teams.get(this.norm(ownerTeam));
        if (owner == null) return 0.0;
        return this.researchData.sumEffect(owner.researchDone, ResearchData.EffectType.CAPTURE_RESIST);
    }

    /**
     * Converts the summed PRODUCTION_BONUS fraction to whole percent, truncating. For example,
     * 0.155 becomes 15.
     */
    private long getEconomyBonusPct(String team) {
        TerritoryManager.TeamData td = this.state.teams.get(this.norm(team));
        if (td == null) return 0L;
        double bonus = this.researchData.sumEffect(td.researchDone, ResearchData.EffectType.PRODUCTION_BONUS);
        return (long)(bonus * 100.0);
    }

    /**
     * Converts the summed UNIOS_BONUS fraction to whole percent, truncating. For example, 0.155
     * becomes 15. processProduction uses this value for base Unios.
     */
    public long getUniosBonusPct(String team) {
        TerritoryManager.TeamData td = this.state.teams.get(this.norm(team));
        if (td == null) return 0L;
        double bonus = this.researchData.sumEffect(td.researchDone, ResearchData.EffectType.UNIOS_BONUS);
        return (long)(bonus * 100.0);
    }

    public String getPlayerTeam(String playerName) {
        // Does a linear scan of all teams. The processors call it once per nearby or online player
        // on every pass.
        String p = playerName == null ? null : playerName.toLowerCase(Locale.ROOT);
        if (p == null) {
            return null;
        } else {
            for (Entry<String, TerritoryManager.TeamData> e : this.state.teams.entrySet()) {
                // Returns the display name of the first team, in insertion order, that lists the
                // player among its members (the leader is one of them until they leave), compared
                // case-insensitively. Callers normalize the result before using it as a key.
                if (e.getValue().members.contains(p)) {
                    return e.getValue().name;
                }
            }

            return null;
        }
    }

    /**
     * Returns true if either directional alliance key exists. A null team is never allied.
     */
    private boolean isAllied(String teamA, String teamB) {
        if (teamA != null && teamB != null) {
            return this.state.alliances.containsKey(this.pair(this.norm(teamA), this.norm(teamB)))
                    || this.state.alliances.containsKey(this.pair(this.norm(teamB), this.norm(teamA)));
        } else {
            return false;
        }
    }

    /**
     * All six bounds are inclusive block coordinates. The dimension is not checked here.
     */
    public boolean isInside(TerritoryManager.Zone zone, BlockPos pos) {
        return pos.getX() >= zone.minX
                && pos.getX() <= zone.maxX
                && pos.getY() >= zone.minY
                && pos.getY() <= zone.maxY
                && pos.getZ() >= zone.minZ
                && pos.getZ() <= zone.maxZ;
    }

    /**
     * Compares ids case-insensitively and returns the first match. A null id matches nothing,
     * because equalsIgnoreCase(null) is false.
     */
    private TerritoryManager.Zone findZone(String id) {
        return this.state.zones.stream().filter(z -> z.id.equalsIgnoreCase(id)).findFirst().orElse(null);
    }

    /**
     * Returns null for a missing or unparseable dimension string, or when the server has no level
     * for that key.
     */
    private ServerLevel findLevel(ServerTickEvent.Post event, String dim) {
        if (dim == null) {
            return null;
        } else {
            ResourceLocation rl = ResourceLocation.tryParse(dim);
            if (rl == null) {
                return null;
            } else {
                ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, rl);
                return event.getServer().getLevel(key);
            }
        }
    }

    /**
     * The key is directional, so "red->blue" and "blue->red" are different entries. Callers that
     * need symmetry check both.
     */
    private String pair(String a, String b) {
        return a + "->" + b;
    }

    /**
     * Lowercases a name into a map key. null or blank input gives null, which matches no stored
     * key.
     */
    private String norm(String v) {
        return v != null && !v.isBlank() ? v.toLowerCase(Locale.ROOT) : null;
    }

    private void load() {
        // A failed read stops the start, so no later save overwrites the stored state.
        try {
            Files.createDirectories(this.dataPath.getParent());
            // A missing file is created with the default empty state through save.
            if (!Files.exists(this.dataPath)) {
                this.save();
                return;
            }

            try (Reader reader = Files.newBufferedReader(this.dataPath, StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                // If the file has no territory object, the method returns before migration and
                // without saving. The state stays empty until a later save adds the key.
                if (!root.has(TERRITORY_KEY) || !root.get(TERRITORY_KEY).isJsonObject()) {
                    return;
                }

                TerritoryManager.State loaded = GSON.fromJson(root.getAsJsonObject(TERRITORY_KEY), TerritoryManager.State.class);
                if (loaded != null) {
                    // Null collections in the file become empty ones, so the rest of the class can
                    // iterate without null checks.
                    this.state.zones = loaded.zones != null ? loaded.zones : new ArrayList<>();
                    this.state.teams = loaded.teams != null ? loaded.teams : new LinkedHashMap<>();
                    this.state.alliances = loaded.alliances != null ? loaded.alliances : new LinkedHashMap<>();
                    this.state.allianceInvites = loaded.allianceInvites != null ? loaded.allianceInvites : new LinkedHashMap<>();
                    this.state.allianceInvitePermissions = loaded.allianceInvitePermissions != null ? loaded.allianceInvitePermissions : new LinkedHashMap<>();
                }

                // Legacy zones, teams and players are imported only when the loaded state has no
                // zones and no teams. Later loads only seed missing towers. Either way, the merged
                // result is written back.
                if (this.state.zones.isEmpty() && this.state.teams.isEmpty()) {
                    this.migrateFromCaptureRoot(root, true);
                    this.save();
                } else {
                    this.migrateFromCaptureRoot(root, false);
                    this.save();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Impossible de charger capture-sync.json", e);
        }
    }

    /**
     * Rewrites the whole file. Any failure is caught and ignored: the in-memory state stays as it
     * is and the next save tries again.
     */
    public void save() {
        try {
            Files.createDirectories(this.dataPath.getParent());
            // Other top-level keys of the shared file are preserved; only the territory state is replaced.
            JsonObject root = new JsonObject();
            // If the existing file cannot be parsed, root starts empty. The rewritten file then
            // holds only the territory key.
            if (Files.exists(this.dataPath)) {
                try (Reader reader = Files.newBufferedReader(this.dataPath, StandardCharsets.UTF_8)) {
                    root = JsonParser.parseReader(reader).getAsJsonObject();
                } catch (Exception ignored) {
                    root = new JsonObject();
                }
            }

            // Gson skips transient fields, so pendingItems and pendingUnios never reach the file.
            root.add(TERRITORY_KEY, GSON.toJsonTree(this.state));

            try (Writer writer = Files.newBufferedWriter(this.dataPath, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds teams, members and zone owners from a CaptureSyncData snapshot, then saves. A null
     * snapshot changes nothing. Each of the three sections is applied only when its list is
     * present.
     */
    public void applyFromCapture(CaptureSyncData data) {
        if (data != null) {
            if (data.teams != null) {
                // Existing teams are indexed by their NFC-normalized, lowercased name so their
                // stocks and research survive the rebuild. For a duplicate key, the first team
                // wins.
                Map<String, TerritoryManager.TeamData> preserved = new LinkedHashMap<>();
                for (TerritoryManager.TeamData old : this.state.teams.values()) {
                    if (old != null && old.name != null) {
                        String k = this.norm(Normalizer.normalize(old.name, Normalizer.Form.NFC));
                        if (k != null) preserved.putIfAbsent(k, old);
                    }
                }

                // Teams appear in the order of data.teams. Teams missing from the snapshot are
                // dropped from the state.
                Map<String, TerritoryManager.TeamData> rebuilt = new LinkedHashMap<>();
                for (CaptureSyncData.TeamData t : data.teams) {
                    if (t != null && t.name != null) {
                        // NFC makes a decomposed name, such as e plus a combining accent, produce
                        // the same key as its precomposed form.
                        String nfcName = Normalizer.normalize(t.name, Normalizer.Form.NFC);
                        String key = this.norm(nfcName);
                        if (key != null) {
                            TerritoryManager.TeamData td = preserved.get(key);
                            if (td == null) {
                                td = new TerritoryManager.TeamData();
                            }

                            td.name = nfcName;
                            // A blank leader in the snapshot keeps the leader already stored.
                            if (t.leader_mc_name != null && !t.leader_mc_name.isBlank()) {
                                td.leader = t.leader_mc_name;
                            }

                            // Members are reset to the leader alone. The players section below
                            // then adds the rest.
                            td.members.clear();
                            if (td.leader != null && !td.leader.isBlank()) {
                                td.members.add(td.leader.toLowerCase(Locale.ROOT));
                            }

                            rebuilt.put(key, td);
                        }
                    }
                }

                // The existing map is cleared and refilled rather than replaced, so it stays the
                // same instance.
                this.state.teams.clear();
                this.state.teams.putAll(rebuilt);
            }

            // Players whose team is not in the rebuilt map are ignored. A player listed under two
            // teams is added to both, and getPlayerTeam then returns the first.
            if (data.players != null) {
                for (CaptureSyncData.PlayerData p : data.players) {
                    if (p != null && p.name != null && p.team != null) {
                        String key = this.norm(Normalizer.normalize(p.team, Normalizer.Form.NFC));
                        TerritoryManager.TeamData td = this.state.teams.get(key);
                        if (td != null) {
                            td.members.add(p.name.toLowerCase(Locale.ROOT));
                        }
                    }
                }
            }

            if (data.zones != null) {
                // Snapshot ids are converted with String.valueOf so that numeric ids match zone
                // ids such as "3". A null teamOwner clears the owner. Zones missing from the
                // snapshot keep theirs, and owners are stored unnormalized.
                Map<String, String> ownerById = new HashMap<>();

                for (CaptureSyncData.ZoneData z : data.zones) {
                    if (z != null) {
                        ownerById.put(String.valueOf(z.id), z.teamOwner);
                    }
                }

                for (TerritoryManager.Zone zone : this.state.zones) {
                    if (zone != null && zone.id != null && ownerById.containsKey(zone.id)) {
                        zone.ownerTeam = ownerById.get(zone.id);
                    }
                }
            }

            this.save();
        }
    }

    // Imports legacy zones, teams and players only on a full import; subclaims always seed missing tower positions.
    private void migrateFromCaptureRoot(JsonObject root, boolean fullImport) {
        // Every legacy zone and every seeded tower without a dimension gets this dimension.
        String defaultDim = "mondeminage:mondeminage";
        if (fullImport) {
            // Legacy zones are appended without removing any existing zone.
            JsonArray zonesArr = root.has("zones") && root.get("zones").isJsonArray() ? root.getAsJsonArray("zones") : new JsonArray();

            for (int i = 0; i < zonesArr.size(); i++) {
                if (zonesArr.get(i).isJsonObject()) {
                    JsonObject z = zonesArr.get(i).getAsJsonObject();
                    TerritoryManager.Zone zone = new TerritoryManager.Zone();
                    // A numeric id 3 becomes "3". A zone at index 5 with no id becomes "zone_5". A
                    // non-numeric id makes getAsInt throw, which load turns into a failed start.
                    zone.id = z.has("id") ? String.valueOf(z.get("id").getAsInt()) : "zone_" + i;
                    zone.name = z.has("name") ? z.get("name").getAsString() : zone.id;
                    zone.type = "legacy";
                    zone.resource = "resource";
                    zone.ownerTeam = z.has("teamOwner") && !z.get("teamOwner").isJsonNull() ? z.get("teamOwner").getAsString() : null;
                    zone.dimension = defaultDim;
                    zone.minX = z.has("minX") ? z.get("minX").getAsInt() : 0;
                    zone.minY = z.has("minY") ? z.get("minY").getAsInt() : 0;
                    zone.minZ = z.has("minZ") ? z.get("minZ").getAsInt() : 0;
                    zone.maxX = z.has("maxX") ? z.get("maxX").getAsInt() : 0;
                    // Missing bounds default to 0, except maxY, which defaults to 255.
                    zone.maxY = z.has("maxY") ? z.get("maxY").getAsInt() : 255;
                    zone.maxZ = z.has("maxZ") ? z.get("maxZ").getAsInt() : 0;
                    zone.captureEnabled = true;
                    this.state.zones.add(zone);
                }
            }

            JsonArray teamsArr = root.has("teams") && root.get("teams").isJsonArray() ? root.getAsJsonArray("teams") : new JsonArray();

            for (int i = 0; i < teamsArr.size(); i++) {
                if (teamsArr.get(i).isJsonObject()) {
                    JsonObject t = teamsArr.get(i).getAsJsonObject();
                    if (t.has("name") && !t.get("name").isJsonNull()) {
                        String teamName = t.get("name").getAsString();
                        String key = this.norm(teamName);
                        if (key != null) {
                            // Legacy entries whose names differ only in case merge into one team.
                            // The last entry sets the name and leader.
                            TerritoryManager.TeamData td = this.state.teams.computeIfAbsent(key, k -> new TerritoryManager.TeamData());
                            td.name = teamName;
                            String leader = t.has("leader_mc_name") && !t.get("leader_mc_name").isJsonNull()
                                    ? t.get("leader_mc_name").getAsString()
                                    : teamName;
                            td.leader = leader;
                            td.members.add(leader.toLowerCase(Locale.ROOT));
                        }
                    }
                }
            }

            JsonArray playersArr = root.has("players") && root.get("players").isJsonArray() ? root.getAsJsonArray("players") : new JsonArray();

            for (int i = 0; i < playersArr.size(); i++) {
                if (playersArr.get(i).isJsonObject()) {
                    JsonObject p = playersArr.get(i).getAsJsonObject();
                    if (p.has("name") && p.has("team") && !p.get("name").isJsonNull() && !p.get("team").isJsonNull()) {
                        String playerName = p.get("name").getAsString();
                        String teamName = p.get("team").getAsString();
                        // Players join only teams that already exist at this point. The team is
                        // looked up by lowercased name.
                        TerritoryManager.TeamData td = this.state.teams.get(this.norm(teamName));
                        if (td != null) {
                            td.members.add(playerName.toLowerCase(Locale.ROOT));
                        }
                    }
                }
            }
        }

        JsonArray subclaimsArr = root.has("subclaims") && root.get("subclaims").isJsonArray() ? root.getAsJsonArray("subclaims") : new JsonArray();

        for (int i = 0; i < subclaimsArr.size(); i++) {
            if (subclaimsArr.get(i).isJsonObject()) {
                JsonObject sc = subclaimsArr.get(i).getAsJsonObject();
                if (sc.has("zoneId")) {
                    String zid = String.valueOf(sc.get("zoneId").getAsInt());
                    TerritoryManager.Zone zone = this.state.zones.stream().filter(candidate -> zid.equalsIgnoreCase(candidate.id)).findFirst().orElse(null);
                    // A subclaim seeds a tower only for a zone that has none yet, so towers set by
                    // admins are never moved.
                    if (zone != null && !zone.hasTower()) {
                        int x1 = sc.has("x1") ? sc.get("x1").getAsInt() : 0;
                        int x2 = sc.has("x2") ? sc.get("x2").getAsInt() : 0;
                        int z1 = sc.has("z1") ? sc.get("z1").getAsInt() : 0;
                        int z2 = sc.has("z2") ? sc.get("z2").getAsInt() : 0;
                        // The tower sits at the centre of the subclaim rectangle, at the zone's
                        // top height. For example, x1=20 and x2=10 give towerX 15.0.
                        zone.towerX = (Math.min(x1, x2) + Math.max(x1, x2)) / 2.0;
                        zone.towerZ = (Math.min(z1, z2) + Math.max(z1, z2)) / 2.0;
                        zone.towerY = zone.maxY;
                        if (zone.dimension == null || zone.dimension.isBlank()) {
                            zone.dimension = defaultDim;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gson maps these public fields to and from JSON by name, so renaming one stops old files from
     * loading into it. The box uses inclusive block coordinates and the tower uses exact
     * coordinates.
     */
    public static final class Zone {
        public String id;
        public String name;
        public String type;
        /**
         * Kept only so that Zone.migrate can convert it into a production entry.
         */
        @Deprecated
        public String resource;
        public String ownerTeam;
        public String dimension;
        public int minX;
        public int minY;
        public int minZ;
        public int maxX;
        public int maxY;
        public int maxZ;
        public double towerX;
        public double towerY;
        public double towerZ;
        public boolean captureEnabled = true;
        public Map<String, Boolean> upgrades = new LinkedHashMap<>();
        public List<ZoneProduction> productions = new ArrayList<>();
        /**
         * 0 means the zone yields no base Unios. processProduction only adds Unios when this is
         * positive.
         */
        public long baseProductionUnios = 0L;

        /**
         * Ensures productions is never null. It turns a legacy resource into one production of 10,
         * clears the resource, and does nothing on later calls.
         */
        public void migrate() {
            if (this.productions == null) {
                this.productions = new ArrayList<>();
            }

            if (this.productions.isEmpty() && this.resource != null && !this.resource.isBlank()) {
                this.productions.add(new ZoneProduction(this.resource, 10));
                this.resource = null;
            }
        }

        /**
         * A tower exactly at the origin cannot be told apart from no tower.
         */
        public boolean hasTower() {
            return this.towerX != 0.0 || this.towerY != 0.0 || this.towerZ != 0.0;
        }

        /**
         * Does the same case-insensitive first-match lookup as findZone, through the manager's
         * public zone list.
         */
        public static TerritoryManager.Zone find(TerritoryManager manager, String zoneId) {
            return manager.getZones().stream().filter(z -> z.id.equalsIgnoreCase(zoneId)).findFirst().orElse(null);
        }
    }

    /**
     * A read-only snapshot of a team. members is a count and the collections are copies.
     */
    public record TeamView(
            String name,
            String leader,
            int members,
            String activeResearchId,
            long activeResearchEndsAt,
            Map<String, Long> stocks,
            Set<String> researchDone
    ) {
    }

    /**
     * Immutable. Every progress step replaces the map entry with a new instance, and lastTickMs is
     * the time of the previous step.
     */
    private static final class ActiveCapture {
        private final String zoneId;
        private final String team;
        private final UUID playerUuid;
        private final double progress;
        private final long lastTickMs;

        private ActiveCapture(String zoneId, String team, UUID playerUuid, double progress, long lastTickMs) {
            this.zoneId = zoneId;
            this.team = team;
            this.playerUuid = playerUuid;
            this.progress = progress;
            this.lastTickMs = lastTickMs;
        }
    }

    /**
     * Both corners and the dimension must be set before createZone accepts the selection.
     */
    private static final class Selection {
        private BlockPos pos1;
        private BlockPos pos2;
        private String dim;
    }

    /**
     * The object serialized under the territory key. teams maps lowercased name to data, alliances
     * maps "owner->target" to permission, and the two invite maps are keyed by the lowercased
     * target team.
     */
    private static final class State {
        public List<TerritoryManager.Zone> zones = new ArrayList<>();
        public Map<String, TerritoryManager.TeamData> teams = new LinkedHashMap<>();
        public Map<String, String> alliances = new LinkedHashMap<>();
        public Map<String, String> allianceInvites = new LinkedHashMap<>();
        public Map<String, String> allianceInvitePermissions = new LinkedHashMap<>();
    }

    /**
     * members and stock resources are stored lowercased, while name keeps its display form.
     */
    private static final class TeamData {
        public String name;
        public String leader;
        public Set<String> members = new LinkedHashSet<>();
        public Map<String, Long> stocks = new LinkedHashMap<>();
        public Set<String> researchDone = new LinkedHashSet<>();
        public String activeResearchId;
        public long activeResearchEndsAt;
        /**
         * Not written to the file, so production that has not been handed out is lost when the
         * server stops.
         */
        public transient Map<String, Long> pendingItems = new LinkedHashMap<>();
        public transient long pendingUnios = 0L;
    }

    public static final class ZoneProduction {
        public String itemId;
        public int qty = 10;

        /**
         * Gson uses this no-argument constructor when it reads productions from JSON.
         */
        public ZoneProduction() {
        }

        public ZoneProduction(String itemId, int qty) {
            this.itemId = itemId;
            this.qty = qty;
        }
    }
}
