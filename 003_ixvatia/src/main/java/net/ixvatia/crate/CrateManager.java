/*
 * Keeps the server's crates in memory, keyed by id in load or registration order, and mirrors each
 * crate to a pretty-printed JSON file under config/ixvatia/crates. load fills the map from disk,
 * then derives the block-effect map and the holograms from the crates' linked positions. linkBlock
 * and unlinkBlock change a position, save the crates they touched and refresh the effects.
 * openCrate checks the animation, cooldown and key, rolls an eligible reward and consumes the key,
 * then hands the reward to an animation that grants it on reveal, while milestone rewards are
 * granted at once. tick must run every server tick to advance animations, particles and rainbow
 * holograms.
 */
package net.ixvatia.crate;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.ixvatia.IxvaTia;
import net.ixvatia.data.GlobalRewardData;
import net.ixvatia.data.PlayerCrateData;
import net.ixvatia.data.PlayerDataManager;
import net.ixvatia.key.CrateKey;
import net.ixvatia.key.KeyManager;
import net.ixvatia.reward.RarityManager;
import net.ixvatia.reward.Reward;
import net.ixvatia.reward.WeightedRandom;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Central hub for all crate functionality.
 *
 * <ul>
 *   <li>Owns all crates and their JSON persistence</li>
 *   <li>Delegates opening animations to {@link OpeningManager} (tick-based, per-player)</li>
 *   <li>Manages {@link CrateCooldownManager}, {@link PlayerDataManager},
 *       {@link RarityManager}, {@link GlobalRewardData} (server-wide limits)</li>
 *   <li>Ticks {@link CrateEffect}s for all linked blocks via {@link #tickEffects}</li>
 *   <li>Grants milestone rewards on openings</li>
 * </ul>
 */
public class CrateManager {

    /**
     * One shared Gson instance serves every crate read and write; pretty printing keeps the files
     * readable when edited by hand.
     */
    private static final com.google.gson.Gson GSON = new com.google.gson.GsonBuilder().setPrettyPrinting().create();

    private final MinecraftServer server;
    private final KeyManager keyManager;
    /**
     * Insertion-ordered, so block lookups, effect rebuilding and saving all walk the crates in the
     * order they were loaded or registered.
     */
    private final Map<String, Crate> crates = new LinkedHashMap<>();
    private final Path cratesDir;
    private final CrateCooldownManager cooldowns;
    private final PlayerDataManager playerData;
    private final RarityManager rarityManager;

    /** blockKey → CrateEffect. Rebuilt on every load(). */
    private final Map<String, CrateEffect> blockEffects = new HashMap<>();

    /** Server-wide total reward wins for global limits. */
    private final GlobalRewardData globalRewardData;

    /** Manages ALL concurrent animations. Ticked every server tick. */
    private final OpeningManager openingManager = new OpeningManager();

    /** Manages TextDisplay holograms above linked crate blocks. */
    private final HologramManager hologramManager;

    public CrateManager(@NotNull MinecraftServer server, @NotNull KeyManager keyManager) {
        this.server = server;
        this.keyManager = keyManager;
        // Built once from the server directory; every read, write and default-crate check in this
        // class uses this folder.
        this.cratesDir = server.getServerDirectory()
                .resolve("config").resolve("ixvatia").resolve("crates");
        this.cooldowns = new CrateCooldownManager();
        this.playerData = new PlayerDataManager(server);
        this.rarityManager = new RarityManager(server);
        this.globalRewardData = new GlobalRewardData(server);
        this.hologramManager = new HologramManager(server);
    }

    // =========================================================================
    // Loading / Saving
    // =========================================================================

    public void load() {
        // Both maps are cleared first, so a reload drops crates whose files were deleted instead
        // of keeping stale entries.
        crates.clear();
        blockEffects.clear();
        rarityManager.load();
        globalRewardData.load();

        try {
            Files.createDirectories(cratesDir);
        } catch (IOException e) {
            IxvaTia.LOGGER.error("[IxvaTia] Could not create crates directory.", e);
            // Returning here leaves the crate map empty and skips the effect and hologram rebuild,
            // so holograms already spawned in the world stay where they are.
            return;
        }

        // On first run (empty directory), write a default example crate
        try {
            // The emptiness test counts any entry, so a folder holding only non-JSON files or
            // subfolders gets no default crate.
            if (isDirectoryEmpty(cratesDir)) {
                // The default crate is written to disk before the loop below, which then loads it
                // from that file like any other.
                createDefaultCrate();
            }
        } catch (IOException e) {
            // A failed check only warns; loading still goes on with whatever files exist.
            IxvaTia.LOGGER.warn("[IxvaTia] Could not check crates directory.", e);
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(cratesDir, "*.json")) {
            for (Path file : stream) {
                // The crate id is the file name with ".json" removed, so "wooden_crate.json" gives
                // "wooden_crate". The crate is stored under its lowercased id.
                String id = file.getFileName().toString().replace(".json", "");
                // A file name with capitals is moved to the lowercased name that saves write to,
                // unless a file already has that name.
                Path lower = file.resolveSibling(id.toLowerCase() + ".json");
                // Files.move returns the new path, so the reader below opens the renamed file.
                if (!id.equals(id.toLowerCase()) && !Files.exists(lower)) file = Files.move(file, lower);
                try (java.io.Reader reader = Files.newBufferedReader(file)) {
                    com.google.gson.JsonObject json = GSON.fromJson(reader, com.google.gson.JsonObject.class);
                    Crate crate = Crate.fromJson(id, json);
                    crates.put(crate.getId(), crate);
                    IxvaTia.LOGGER.info("[IxvaTia] Loaded crate: {}", id);
                } catch (Exception e) {
                    // A bad file is logged with its message only and skipped, so the remaining
                    // crates still load.
                    IxvaTia.LOGGER.error("[IxvaTia] Failed to load crate '{}': {}", id, e.getMessage());
                }
            }
        } catch (IOException e) {
            IxvaTia.LOGGER.error("[IxvaTia] Failed to read crates directory.", e);
        }

        // Effects and holograms are derived from the freshly loaded crates, so both must run after
        // the loop.
        rebuildBlockEffects();
        hologramManager.rebuildAll(this);
    }

    /**
     * All linked positions of one crate share a single CrateEffect instance. If two crates list
     * the same position, the crate later in map order overwrites the earlier entry.
     */
    private void rebuildBlockEffects() {
        blockEffects.clear();
        for (Crate crate : crates.values()) {
            CrateEffect.Type type;
            try {
                // Any exception here, such as a name matching no constant, falls back to NONE,
                // which adds no effect.
                type = CrateEffect.Type.valueOf(crate.getEffectType().toUpperCase());
            } catch (Exception ignored) {
                type = CrateEffect.Type.NONE;
            }
            if (type == CrateEffect.Type.NONE) continue;
            CrateEffect effect = new CrateEffect(type);
            for (String posKey : crate.getLinkedPositions()) {
                blockEffects.put(posKey, effect);
            }
        }
    }

    public void saveCrate(@NotNull Crate crate) {
        // The file name comes from the crate id, so saving overwrites that crate's JSON; a write
        // failure is logged and not rethrown.
        Path file = cratesDir.resolve(crate.getId() + ".json");
        try (java.io.Writer writer = Files.newBufferedWriter(file)) {
            GSON.toJson(crate.toJson(), writer);
        } catch (IOException e) {
            IxvaTia.LOGGER.error("[IxvaTia] Failed to save crate '{}'.", crate.getId(), e);
        }
    }

    public void saveAll() {
        // Writes every crate file first, then player data, then the global win counts.
        crates.values().forEach(this::saveCrate);
        playerData.saveAll();
        globalRewardData.save();
    }

    // =========================================================================
    // Ticking
    // =========================================================================

    /** Ticks ALL running openings AND block effects. Must be called every server tick. */
    public void tick(@NotNull MinecraftServer server) {
        // Animations advance before particles and hologram colours within the same tick.
        openingManager.tick();
        tickEffects(server);
        hologramManager.tickRainbow(this);
    }

    /**
     * Advances all block particle effects. Called every server tick.
     */
    public void tickEffects(@NotNull MinecraftServer server) {
        // Exits early so no level scan happens when no linked crate has an effect.
        if (blockEffects.isEmpty()) return;
        for (Map.Entry<String, CrateEffect> entry : blockEffects.entrySet()) {
            // The key is read as dimension, x, y and z. Keys with fewer fields or non-numeric
            // coordinates are skipped without a message.
            String[] parts = entry.getKey().split(Crate.POS_SPLIT);
            if (parts.length < 4) continue;
            String dim = parts[0];
            try {
                int bx = Integer.parseInt(parts[1]);
                int by = Integer.parseInt(parts[2]);
                int bz = Integer.parseInt(parts[3]);
                // Each entry scans the loaded levels for the one whose dimension id matches; a
                // dimension that matches no level plays nothing.
                for (ServerLevel level : server.getAllLevels()) {
                    if (!level.dimension().location().toString().equals(dim)) continue;
                    entry.getValue().play(level, new BlockPos(bx, by, bz));
                    break;
                }
            } catch (NumberFormatException ignored) {}
        }
    }

    // =========================================================================
    // Opening
    // =========================================================================

    /** Creates a default wooden crate on first load so the user has a working example. */
    private void createDefaultCrate() {
        Crate crate = new Crate("wooden_crate");
        crate.setDisplayName("§6Wooden Crate");
        crate.setMaterial("minecraft:chest");
        crate.setLore(java.util.List.of("§7Right-click to open!", "§7Requires: §6Wooden Key"));
        crate.setKeyId("wooden_key");

        // The three rewards carry weights 10, 50 and 20, and the trailing number of each item
        // string matches the count shown in its preview lore, 3 and 5.
        Reward r1 = new Reward("diamonds");
        r1.setDisplayName("§bDiamonds");
        r1.setWeight(10);
        r1.setRarity("rare");
        r1.setItems(java.util.List.of("minecraft:diamond:3"));
        r1.setPreviewMaterial("minecraft:diamond");
        r1.setPreviewLore(java.util.List.of("§73x Diamond", "§7Weight: §f10"));
        crate.addReward(r1);

        Reward r2 = new Reward("bread");
        r2.setDisplayName("§eBread");
        r2.setWeight(50);
        r2.setRarity("common");
        r2.setItems(java.util.List.of("minecraft:bread:5"));
        r2.setPreviewMaterial("minecraft:bread");
        r2.setPreviewLore(java.util.List.of("§75x Bread", "§7Weight: §f50"));
        crate.addReward(r2);

        Reward r3 = new Reward("xp_boost");
        r3.setDisplayName("§aXP Boost");
        r3.setWeight(20);
        r3.setRarity("uncommon");
        r3.setCommands(java.util.List.of("xp add %player% 500 points"));
        r3.setPreviewMaterial("minecraft:experience_bottle");
        r3.setPreviewLore(java.util.List.of("§7+500 XP", "§7Weight: §f20"));
        crate.addReward(r3);

        saveCrate(crate);
        IxvaTia.LOGGER.info("[IxvaTia] Created default crate: wooden_crate");
    }

    /**
     * Opens a crate without key, cooldown or limit checks and grants the
     * rolled reward immediately, without an animation.
     */
    public boolean forceOpenCrate(@NotNull net.minecraft.server.level.ServerPlayer player,
                                   @NotNull Crate crate) {
        // Nothing is recorded either: a forced win does not count toward player or global limits,
        // per-reward cooldowns, opening totals or milestones.
        Reward reward = crate.rollReward();
        // A null roll is reported as an empty crate and the method returns false.
        if (reward == null) {
            player.sendSystemMessage(Component.literal("§c[Crates] This crate has no rewards!"));
            return false;
        }

        reward.grant(player);
        player.serverLevel().playSound(null, player.blockPosition(),
                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1f);
        player.sendSystemMessage(Component.literal(
                "§6[Crates] §eYou received: §f" + reward.getDisplayName() + "§e!"));
        return true;
    }

    /**
     * Returns true once the animation has started; the rolled reward is granted later, when the
     * animation calls onReveal. Every false return happens before step 4, so the key, the crate
     * item and the cooldown are left untouched.
     */
    public boolean openCrate(@NotNull net.minecraft.server.level.ServerPlayer player,
                             @NotNull Crate crate,
                             @Nullable ItemStack crateItem) {
        // 0. Already animating?
        if (openingManager.isAnimating(player)) {
            player.sendSystemMessage(Component.literal("§c[Crates] An opening is already in progress!"));
            return false;
        }

        // 1. Cooldown check
        if (cooldowns.isOnCooldown(player)) {
            player.sendSystemMessage(Component.literal("§c[Crates] Please wait before opening another crate."));
            return false;
        }

        // 2. Key check (the key is consumed once a reward is rolled)
        CrateKey key = null;
        // A crate without a key requirement leaves key null, so step 4 consumes nothing.
        if (crate.requiresKey()) {
            key = keyManager.getKey(crate.getKeyId());
            if (key == null) {
                player.sendSystemMessage(Component.literal(
                        "§c[Crates] This crate requires key '§f" + crate.getKeyId() + "§c' which is not registered."));
                return false;
            }
            if (!keyManager.hasKey(player, key, 1)) {
                player.sendSystemMessage(Component.literal(
                        "§c[Crates] You need a §f" + key.getDisplayName() + " §cto open this crate!"));
                return false;
            }
        }

        // 3. Roll reward via weighted random, dropping candidates blocked by
        //    player, cooldown or global limits until one is eligible or none is left.
        Reward reward = null;
        // One PlayerData holds both the per-reward records, keyed "crateId:rewardId", and the
        // per-crate record, keyed by the crate id alone, so the two kinds of counter are kept
        // apart.
        PlayerDataManager.PlayerData pdata = playerData.get(player.getUUID());
        // A copy, so dropping blocked candidates does not change the crate's own reward list.
        java.util.List<Reward> allRewards = new java.util.ArrayList<>(crate.getRewards());

        // Each blocked pick removes that reward, so it is never rolled twice and the loop ends.
        while (!allRewards.isEmpty()) {
            Reward candidate = WeightedRandom.pick(allRewards);
            // A null pick also ends the loop, leaving reward null.
            if (candidate == null) break;

            net.ixvatia.reward.RewardLimit lim = candidate.getLimit();
            boolean blocked = false;

            // Player limit
            if (lim.hasPlayerLimit()) {
                // Wins are the per-reward record's openings, which only onReveal increments. With
                // a player max of 2 and two recorded wins, 2 >= 2 and the candidate is dropped.
                int wins = pdata.getCrateData(crate.getId() + ":" + candidate.getId()).getTotalOpenings();
                if (wins >= lim.getPlayerMax()) { allRewards.remove(candidate); blocked = true; }
            }

            // Per-reward cooldown
            if (!blocked && lim.hasCooldown()) {
                PlayerCrateData rdata = pdata.getCrateData(crate.getId() + ":" + candidate.getId());
                // The checks stop at the first block, so a reward already over its player limit
                // never reaches the cooldown or global check.
                if (rdata.isOnCooldown()) { allRewards.remove(candidate); blocked = true; }
            }

            // Global limit
            if (!blocked && lim.hasGlobalLimit()) {
                // Global wins are counted per crate and reward id with no player in the key, so
                // they add up wins from every player.
                int gWins = globalRewardData.getWins(crate.getId(), candidate.getId());
                if (gWins >= lim.getGlobalMax()) { allRewards.remove(candidate); blocked = true; }
            }

            if (!blocked) {
                reward = candidate;
                break;
            }
        }

        // If this returns, the key from step 2 is kept.
        if (reward == null) {
            player.sendSystemMessage(Component.literal("§c[Crates] No eligible rewards (all limits reached)."));
            return false;
        }

        // 4. Consume the key and the crate item. Exactly one key is taken, only after hasKey
        //    confirmed the player holds one.
        if (key != null) keyManager.consumeKey(player, key, 1);
        // The crate item is optional; a null or empty stack leaves nothing to shrink, and only one
        // item is taken from a larger stack.
        if (crateItem != null && !crateItem.isEmpty()) {
            crateItem.shrink(1);
        }

        // 5. Initial sounds
        ServerLevel level = player.serverLevel();
        // Both sounds play at the player's own position, not at a crate block.
        BlockPos pos = player.blockPosition();
        level.playSound(null, pos, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1f);
        level.playSound(null, pos, SoundEvents.CHEST_OPEN,
                net.minecraft.sounds.SoundSource.BLOCKS, 1f, 1f);

        // 6. Start the opening animation; the reward is granted on reveal
        Reward finalReward = reward;
        // Runs at reveal time, not now, so the win counters and reward cooldown below are updated
        // only after the key was already taken. Player data is fetched again at that point instead
        // of reusing pdata.
        Runnable onReveal = () -> {
            finalReward.grant(player);

            // Track reward wins
            net.ixvatia.reward.RewardLimit revealLimit = finalReward.getLimit();
            // A reward with no limits skips all tracking, so nothing is stored for it.
            if (!revealLimit.isUnlimited()) {
                PlayerDataManager.PlayerData revealPdata = playerData.get(player.getUUID());
                PlayerCrateData revealRdata = revealPdata.getCrateData(crate.getId() + ":" + finalReward.getId());
                revealRdata.incrementOpenings();
                // The per-reward cooldown starts at reveal, whereas the player cooldown in step 7
                // starts when the animation starts.
                if (revealLimit.hasCooldown()) revealRdata.setCooldown(revealLimit.getCooldownSec());
                if (revealLimit.hasGlobalLimit()) {
                    globalRewardData.incrementWins(crate.getId(), finalReward.getId());
                }
            }
        };

        // The animation receives the reward already rolled and checked against every limit in step
        // 3.
        OpeningAnimation anim = new OpeningAnimation(player, crate, reward, onReveal);
        openingManager.start(anim);

        // 7. Cooldown
        cooldowns.setCooldown(player);

        // 8. Track player data and check milestones
        PlayerDataManager.PlayerData finalPdata = playerData.get(player.getUUID());
        // The crate-level opening count rises at once on each successful open, independently of
        // the per-reward counts updated at reveal.
        PlayerCrateData cdata = finalPdata.getCrateData(crate.getId());
        cdata.incrementOpenings();

        // Check milestone
        Milestone milestone = crate.getMilestoneForOpenings(cdata.getMilestoneIndex(),
                cdata.getTotalOpenings() - 1); // -1 because we already incremented
        // A milestone with an empty reward id is ignored. If the id names no reward in this crate,
        // the milestone index stays as it was.
        if (milestone != null && !milestone.getRewardId().isEmpty()) {
            Reward milestoneReward = crate.getReward(milestone.getRewardId());
            if (milestoneReward != null) {
                // Milestone rewards are granted immediately, before the animation reveals the
                // rolled reward, and are neither checked against limits nor recorded as wins.
                milestoneReward.grant(player);
                cdata.incrementMilestoneIndex();
                player.sendSystemMessage(Component.literal(
                        "§d[Crates] §5Milestone reached! Bonus reward: §f" +
                        milestoneReward.getDisplayName() + "§5!"));
            }
        }

        return true;
    }

    // =========================================================================
    // Lookups
    // =========================================================================

    @Nullable
    public Crate getCrate(@Nullable String id) {
        // A null id returns null without touching the map.
        if (id == null) return null;
        // The lookup is lowercased, as load and register store lowercased ids.
        return crates.get(id.toLowerCase());
    }

    @Nullable
    public Crate getCrateByBlock(@NotNull String dimension, @NotNull BlockPos pos) {
        // Walks the crates in map order and returns the first one linked; linkBlock removes a
        // position from other crates before linking it.
        for (Crate crate : crates.values()) {
            if (crate.isLinked(dimension, pos)) return crate;
        }
        return null;
    }

    @Nullable
    public Crate getCrateByItem(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        // A null id from the item gives null; otherwise the lookup goes through getCrate and so
        // ignores case.
        String crateId = Crate.getCrateIdFromItem(stack);
        return crateId != null ? getCrate(crateId) : null;
    }

    /**
     * A read-only view of the live map's values: it reflects later loads and registrations but
     * cannot be used to add or remove crates.
     */
    @NotNull public Collection<Crate> getCrates() { return Collections.unmodifiableCollection(crates.values()); }

    @NotNull public CrateCooldownManager getCooldowns() { return cooldowns; }

    @NotNull public PlayerDataManager getPlayerData() { return playerData; }

    @NotNull public RarityManager getRarityManager() { return rarityManager; }

    @NotNull public GlobalRewardData getGlobalRewardData() { return globalRewardData; }

    @NotNull public OpeningManager getOpeningManager() { return openingManager; }

    @NotNull public HologramManager getHologramManager() { return hologramManager; }

    // =========================================================================
    // Registration
    // =========================================================================

    public void register(@NotNull Crate crate) {
        // A crate with the same id replaces the old entry and its file. Effects and holograms are
        // not rebuilt here, so the new crate's linked positions get them only after the next load
        // or link.
        crates.put(crate.getId(), crate);
        saveCrate(crate);
    }

    public void linkBlock(@NotNull Crate crate, @NotNull String dimension, @NotNull BlockPos pos) {
        // Un-link from any other crate first
        for (Crate c : crates.values()) {
            // The target crate is unlinked too if it already held the position, so the position
            // ends up on this crate alone; each crate changed here is saved at once.
            if (c.isLinked(dimension, pos)) { c.unlinkPosition(dimension, pos); saveCrate(c); }
        }
        crate.linkPosition(dimension, pos);
        saveCrate(crate);
        // Rebuilt after saving so the new position gets the crate's particle effect right away.
        rebuildBlockEffects();

        // Spawn hologram above the block
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().location().toString().equals(dimension)) {
                // createHologram removes any hologram already at this position first, so relinking
                // does not stack text displays; no hologram appears if the dimension matches no
                // loaded level.
                hologramManager.createHologram(level, pos, hologramManager.hologramText(crate));
                break;
            }
        }
    }

    /**
     * Only the first crate linked at the position is unlinked before the method returns; a
     * position linked to no crate changes nothing.
     */
    public void unlinkBlock(@NotNull String dimension, @NotNull BlockPos pos) {
        for (Crate crate : crates.values()) {
            if (crate.isLinked(dimension, pos)) {
                crate.unlinkPosition(dimension, pos);
                saveCrate(crate);
                // Effects are rebuilt from all crates, so the particle effect at this position
                // stops from the next tick.
                rebuildBlockEffects();

                // Remove hologram
                for (ServerLevel level : server.getAllLevels()) {
                    if (level.dimension().location().toString().equals(dimension)) {
                        hologramManager.removeHologramAt(level, pos);
                        break;
                    }
                }
                return;
            }
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private boolean isDirectoryEmpty(Path dir) throws IOException {
        // Reads at most one entry; try-with-resources closes the stream and releases the directory
        // handle.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            return !stream.iterator().hasNext();
        }
    }
}
