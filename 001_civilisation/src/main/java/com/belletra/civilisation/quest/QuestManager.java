/*
 * Drives the quest system from game events: block breaks and kills of non-player entities feed
 * trackAction, player deaths are recorded, and each online player's tick, every 100 ticks, redraws
 * the active sets, applies resets, drops stale pins and expires timed quests. Quest definitions
 * live in questFile, while the active id lists, draw timestamps, per-player states and pins live
 * in the server's QuestProgressData. Any read of the active quests first calls
 * refreshActiveQuestsIfNeeded, so a new draw can happen during any lookup. A claim checks that the
 * quest is completed and not yet claimed, marks it claimed, then pays money with a team research
 * bonus, and items.
 */
package com.belletra.civilisation.quest;

import com.belletra.civilisation.CivilisationMod;
import com.belletra.civilisation.economy.CivScoreboard;
import com.belletra.civilisation.economy.EconomyData;
import com.belletra.civilisation.research.ResearchData;
import com.belletra.civilisation.territory.TerritoryManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestion active des quêtes :
 *  - Tirage automatique (3 daily, 2 monthly)
 *  - Tracking sur cassage, mort de mobs et entités, tick (purge quotidienne)
 *  - Déclenchement des récompenses
 *  - Mise à jour du pinned quest sidebar
 *  - Debug : attribution directe d'une quête
 */
public final class QuestManager {

    private static final Logger LOGGER = LoggerFactory.getLogger("CivilisationMod/QuestManager");

    /**
     * Definitions from the last reload, replaced wholesale by reload; ids kept in saved data that
     * no longer exist here are skipped by getActiveQuests.
     */
    private QuestLoader.QuestFile questFile;

    /** Intervalle (en ticks du joueur) entre deux vérifications de purge. */
    private static final int RESET_CHECK_INTERVAL = 100;

    // ── Constructeur ──────────────────────────────────────────────────────────

    public QuestManager() {
        // Loads at construction so every later method finds questFile set.
        reload();
    }

    // ── Rechargement ──────────────────────────────────────────────────────────

    public void reload() {
        // Replaces the definitions only; saved active ids and progress stay as they were, unlike
        // reloadAndReroll.
        this.questFile = QuestLoader.load();
        LOGGER.info("[Quests] {} quêtes chargées.", questFile.getDaily().size() + questFile.getMonthly().size());
    }

    /**
     * Recharge les JSON, efface la progression de toutes les quêtes chargées pour
     * tous les joueurs et refait immédiatement les tirages daily et monthly.
     */
    public void reloadAndReroll(MinecraftServer server) {
        // Reloads first so that both the ids cleared and the new draws come from the fresh files.
        reload();

        QuestProgressData data = QuestProgressData.get(server);

        // Only ids present in the reloaded files are cleared, so states of quests removed from the
        // files are not in these lists.
        List<String> dailyIds = questFile.getDaily().stream().map(Quest::getId).toList();
        List<String> monthlyIds = questFile.getMonthly().stream().map(Quest::getId).toList();

        data.removeQuestStatesForAllPlayers(dailyIds);
        data.removeQuestStatesForAllPlayers(monthlyIds);

        // Draws directly, because refreshActiveQuestsIfNeeded would redraw only when a list is
        // empty or its timer has elapsed.
        List<String> newDailyIds = pickQuestIds(questFile.getDaily(), DAILY_ACTIVE_COUNT);
        List<String> newMonthlyIds = pickQuestIds(questFile.getMonthly(), MONTHLY_ACTIVE_COUNT);
        // Both timestamps take the same value, so the 24-hour and 30-day timers restart from this
        // reroll.
        long now = System.currentTimeMillis();

        data.setActiveDailyQuestIds(newDailyIds);
        data.setActiveMonthlyQuestIds(newMonthlyIds);
        data.setLastDailyDraw(now);
        data.setLastMonthlyDraw(now);

        // Only online players are unpinned here; offline players are handled at their next tick or
        // by restorePinnedQuest.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            unpinIfQuestInactiveOrMissing(player, data);
        }

        LOGGER.info("[Quests] Reload + reroll daily={} monthly={}", newDailyIds, newMonthlyIds);
    }

    // ── Accesseurs ────────────────────────────────────────────────────────────

    private static final int DAILY_ACTIVE_COUNT = 3;
    /**
     * pickQuestIds caps these at the pool size, so a monthly pool of one quest yields a single
     * active quest.
     */
    private static final int MONTHLY_ACTIVE_COUNT = 2;

    /**
     * May trigger a daily or monthly draw as a side effect, through getActiveQuests.
     */
    public List<Quest> getActiveDailyQuests(MinecraftServer server) {
        return getActiveQuests(server, "daily");
    }

    public List<Quest> getActiveMonthlyQuests(MinecraftServer server) {
        return getActiveQuests(server, "monthly");
    }

    public QuestLoader.QuestFile getQuestFile() { return questFile; }

    /**
     * Linear search over every loaded quest, daily or monthly and active or not; the first match
     * wins and an unknown id gives null.
     */
    public Quest findById(String id) {
        return questFile.getAll().stream()
                .filter(q -> q.getId().equals(id))
                .findFirst()
                .orElse(null);
    }

    // ── Tracking cassage de blocs ─────────────────────────────────────────────

    public void onBreakBlock(BlockEvent.BreakEvent event) {
        // Only breaks by server-side players count, and the block is read from the level at the
        // event's position.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        BlockState state = event.getLevel().getBlockState(event.getPos());
        // Full namespaced id such as "minecraft:stone", so quest targets must include the
        // namespace to match.
        String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        String dim = getDimensionKey(player);
        trackAction(player, "mine", blockId, dim, 1);
    }

    // ── Tracking mort : enregistre la mort d'un joueur, sinon crédite le tueur ──

    public void onLivingDeath(LivingDeathEvent event) {
        // The dead player's death is stored and the method returns, so a player killed by another
        // player gives the killer no kill progress.
        if (event.getEntity() instanceof ServerPlayer deadPlayer) {
            QuestProgressData data = QuestProgressData.get(deadPlayer.server);
            data.recordDeath(deadPlayer.getUUID());
            return;
        }
        ServerPlayer killer = null;
        var sourceEntity = event.getSource().getEntity();
        var directEntity = event.getSource().getDirectEntity();
        // The causing entity is checked before the direct one, so an arrow shot by a player
        // credits the shooter.
        if (sourceEntity instanceof ServerPlayer sp)   killer = sp;
        else if (directEntity instanceof ServerPlayer sp) killer = sp;
        if (killer == null) return;
        String entityId = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType()).toString();
        // Uses the killer's dimension, not the victim's.
        String dim = getDimensionKey(killer);
        trackAction(killer, "kill", entityId, dim, 1);
    }

    // ── Tick joueur : tirages, remises à zéro, épingle et délais ──

    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // At 20 ticks per second this runs about every 5 seconds, on each player's own tick count.
        if (player.tickCount % RESET_CHECK_INTERVAL != 0) return;

        // Draws first, so the resets below compare against the current active lists.
        refreshActiveQuestsIfNeeded(player.server);

        QuestProgressData data = QuestProgressData.get(player.server);
        java.util.UUID uuid = player.getUUID();

        // Whether a reset happens is decided inside QuestProgressData; a true result only triggers
        // the chat notice.
        boolean dailyReset   = data.resetDailyIfNeeded(uuid, getActiveDailyQuests(player.server));
        boolean monthlyReset = data.resetMonthlyIfNeeded(uuid, getActiveMonthlyQuests(player.server));

        if (dailyReset) {
            player.sendSystemMessage(
                net.minecraft.network.chat.Component.literal(
                    "§6[Quêtes] §eLes quêtes quotidiennes ont été remises à zéro !"));
        }
        if (monthlyReset) {
            player.sendSystemMessage(
                net.minecraft.network.chat.Component.literal(
                    "§6[Quêtes] §5Les quêtes mensuelles ont été remises à zéro !"));
        }

        // Runs after the draw and resets so that a pin on a quest just rotated out is dropped in
        // the same pass.
        unpinIfQuestInactiveOrMissing(player, data);
        // Time limits are enforced only here, so a player who is offline is not checked until they
        // are back online.
        checkTimeLimits(player, data);
    }

    /**
     * Vérifie les quêtes avec timeLimit > 0 pour les joueurs en ligne.
     * Si le délai est dépassé, la progression est supprimée et le joueur est prévenu.
     */
    private void checkTimeLimits(ServerPlayer player, QuestProgressData data) {
        java.util.UUID uuid = player.getUUID();
        for (Quest quest : questFile.getAll()) {
            // Limits are in seconds, matching elapsed below; zero or negative means untimed.
            if (quest.getTimeLimit() <= 0) continue;
            // Reads through getAllStates, as claimReward does, so no state is created for quests
            // the player has not started.
            QuestProgressData.PlayerQuestState state = data.getAllStates(uuid).get(quest.getId());
            // Completed or claimed quests never expire.
            if (state == null || state.completed || state.claimed) continue;

            // Example: with timeLimit 600 and 601000 ms since startTime, elapsed is 601, which is
            // over 600, so the quest expires; at exactly 600000 ms it does not.
            long elapsed = (System.currentTimeMillis() - state.startTime) / 1000L;
            if (elapsed > quest.getTimeLimit()) {
                // Progress is discarded entirely; the quest itself stays in the active list.
                data.removeQuestState(uuid, quest.getId());
                // Mettre à jour le pin si c'était la quête épinglée
                if (data.isPinned(uuid, quest.getId())) {
                    data.setPinnedQuest(uuid, null);
                    CivScoreboard.updatePinnedQuest(player, null, 0, 0);
                }
                player.sendSystemMessage(
                    net.minecraft.network.chat.Component.literal(
                        "§c[Quêtes] La quête §f" + quest.getName() + " §ca expiré !"));
            }
        }
    }

    // ── Logique de progression ────────────────────────────────────────────────

    private void trackAction(ServerPlayer player, String type, String targetId, String dimension, int amount) {
        // Scans the active daily and monthly quests and adds amount to each one the action
        // matches, completing it and refreshing the sidebar as needed.
        QuestProgressData data = QuestProgressData.get(player.server);
        java.util.UUID uuid = player.getUUID();

        List<Quest> active = new ArrayList<>(getActiveDailyQuests(player.server));
        active.addAll(getActiveMonthlyQuests(player.server));

        for (Quest quest : active) {
            // Type must match exactly, while target and dimension compare case-insensitively and a
            // blank value matches anything.
            if (!quest.getType().equals(type)) continue;
            if (!matchesTarget(quest.getTarget(), targetId)) continue;
            if (!matchesDimension(quest.getDimension(), dimension)) continue;

            // This is where a state first appears for a quest, on its first matching action.
            QuestProgressData.PlayerQuestState state = data.getState(uuid, quest.getId());
            if (state.completed || state.claimed) continue;

            // no-death : si le joueur est mort pendant cette quête, ne pas progresser
            if (quest.isNoDeath() && state.diedDuringQuest) continue;

            // The state is fetched again after incrementing so that the completion check sees the
            // new progress.
            data.increment(uuid, quest.getId(), amount);
            state = data.getState(uuid, quest.getId());

            // Example: amount 64 and progress 63, plus 1, gives 64 >= 64, so the quest completes
            // once; later actions stop at the completed check above.
            if (state.progress >= quest.getAmount() && !state.completed) {
                data.complete(uuid, quest.getId());
                player.sendSystemMessage(
                    net.minecraft.network.chat.Component.literal(
                        "§6✔ Quête complétée : §f" + quest.getName() +
                        " §6! Faites §e/quests §6pour réclamer votre récompense."
                    )
                );
            }

            // The sidebar is refreshed on every matching action, not only on completion.
            if (data.isPinned(uuid, quest.getId())) {
                QuestProgressData.PlayerQuestState refreshed = data.getState(uuid, quest.getId());
                CivScoreboard.updatePinnedQuest(player, quest.getName(), refreshed.progress, quest.getAmount());
            }
        }
    }

    // ── Réclamation de récompense ─────────────────────────────────────────────

    public boolean claimReward(ServerPlayer player, String questId) {
        // Only currently active quests can be claimed; a completed quest that was rotated out by a
        // draw returns false with no message.
        Quest quest = getActiveQuestById(player.server, questId);
        if (quest == null) return false;

        QuestProgressData data = QuestProgressData.get(player.server);
        // Read without creating a state, so a claim on an unstarted quest does not start its time limit.
        QuestProgressData.PlayerQuestState state = data.getAllStates(player.getUUID())
                .getOrDefault(questId, new QuestProgressData.PlayerQuestState());

        // Checks run in order: completed, then not yet claimed, then the no-death penalty.
        if (!state.completed) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cQuête non encore complétée."));
            return false;
        }
        if (state.claimed) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cRécompense déjà réclamée."));
            return false;
        }

        // Pénalité no-death
        if (quest.isNoDeath() && state.diedDuringQuest) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "§cVous êtes mort pendant cette quête ! Récompense annulée."));
            data.claim(player.getUUID(), questId); // marque comme traité pour ne pas re-notifier
            return false;
        }

        // Marked claimed before the reward is paid, so a second claim is refused whatever happens
        // during payment.
        data.claim(player.getUUID(), questId);
        giveReward(player, quest);
        return true;
    }

    /**
     * A quest without a reward pays nothing and sends no message.
     */
    private void giveReward(ServerPlayer player, Quest quest) {
        QuestReward reward = quest.getReward();
        if (reward == null) return;

        // The local copy receives the bonus, while reward.getMoney() stays the base and decides
        // whether money is paid at all.
        long money = reward.getMoney();
        if (reward.getMoney() > 0) {
            // Bonus de recherche de l'équipe sur les récompenses de quêtes
            try {
                TerritoryManager tm = CivilisationMod.getTerritoryManager();
                if (tm != null) {
                    String team = tm.getPlayerTeam(player.getGameProfile().getName());
                    if (team != null) {
                        TerritoryManager.TeamView tv = tm.getTeamView(team);
                        if (tv != null && tv.researchDone() != null) {
                            // Example: bonus 0.15 on 7 gives ceil(8.05), so 9 is paid; on 100 it
                            // gives 115. Any failure in this lookup is swallowed and the base
                            // amount is paid.
                            double bonus = tm.researchData.sumEffect(tv.researchDone(), ResearchData.EffectType.QUEST_REWARD);
                            if (bonus > 0) money = (long) Math.ceil(money * (1.0 + bonus));
                        }
                    }
                }
            } catch (Throwable ignored) {}
            // Credits the player's balance in the server's EconomyData.
            EconomyData eco = EconomyData.get(player.server);
            eco.addBalance(player.getUUID(), money);
            // Synchronise l'affichage de la balance
            com.belletra.civilisation.economy.EconomyManager.syncScoreboard(player);
        }

        // Each entry builds its own stack; entries that resolve to an empty stack are skipped.
        if (reward.getItems() != null) {
            for (QuestReward.ItemReward ir : reward.getItems()) {
                ItemStack stack = buildItemStack(player.server, ir);
                if (!stack.isEmpty()) {
                    // If the inventory cannot take the whole stack, what remains of it is dropped
                    // at the player's feet.
                    if (!player.getInventory().add(stack)) {
                        player.drop(stack, false);
                    }
                }
            }
        }

        // The amount shown includes the research bonus.
        player.sendSystemMessage(
            net.minecraft.network.chat.Component.literal(
                "§a🎁 Récompense reçue pour §f" + quest.getName() + " §a!" +
                (reward.getMoney() > 0 ? " §e+" + money + " Unios" : "")
            )
        );
    }

    /**
     * Builds an ItemStack from an item reward: a malformed id gives an empty stack silently, while
     * an unknown item also logs a warning.
     */
    private ItemStack buildItemStack(MinecraftServer server, QuestReward.ItemReward ir) {
        ResourceLocation rl = ResourceLocation.tryParse(ir.getId());
        if (rl == null) return ItemStack.EMPTY;
        Optional<Item> itemOpt = BuiltInRegistries.ITEM.getOptional(rl);
        if (itemOpt.isEmpty()) {
            LOGGER.warn("[Quests] Item inconnu dans la récompense : {}", ir.getId());
            return ItemStack.EMPTY;
        }
        ItemStack stack = new ItemStack(itemOpt.get(), ir.getCount());
        if (ir.getEnchantments() != null) {
            // Enchantments are looked up in the server's registry access as holders, not in
            // BuiltInRegistries.
            Registry<Enchantment> enchRegistry = server.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
            ir.getEnchantments().forEach((enchId, level) -> {
                ResourceLocation enchRl = ResourceLocation.tryParse(enchId);
                // Malformed or unknown enchantment ids are skipped without a warning.
                if (enchRl == null) return;
                enchRegistry.getHolder(enchRl).ifPresent(enchHolder ->
                    stack.enchant(enchHolder, level)
                );
            });
        }
        return stack;
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private List<Quest> getActiveQuests(MinecraftServer server, String period) {
        // Every read can perform a draw first, so callers always see the current lists.
        refreshActiveQuestsIfNeeded(server);
        QuestProgressData data = QuestProgressData.get(server);
        List<String> ids = "daily".equals(period)
            ? data.getActiveDailyQuestIds()
            : data.getActiveMonthlyQuestIds();
        if (ids.isEmpty()) return Collections.emptyList();
        List<Quest> out = new ArrayList<>();
        for (String id : ids) {
            Quest q = findById(id);
            // The period check drops ids that no longer resolve or that now belong to the other
            // pool after a reload.
            if (q != null && period.equals(q.getPeriod())) out.add(q);
        }
        return out;
    }

    /**
     * Daily quests are searched before monthly ones, so an id in both lists resolves to the daily
     * quest.
     */
    private Quest getActiveQuestById(MinecraftServer server, String questId) {
        for (Quest q : getActiveDailyQuests(server))   if (q.getId().equals(questId)) return q;
        for (Quest q : getActiveMonthlyQuests(server)) if (q.getId().equals(questId)) return q;
        return null;
    }

    private void refreshActiveQuestsIfNeeded(MinecraftServer server) {
        QuestProgressData data = QuestProgressData.get(server);
        long now = System.currentTimeMillis();

        // Nouveau tirage daily toutes les 24 h
        boolean needsDailyDraw = data.getActiveDailyQuestIds().isEmpty()
            || now - data.getLastDailyDraw() >= 86400000L;
        if (needsDailyDraw) {
            List<String> dailyIds = pickQuestIds(questFile.getDaily(), DAILY_ACTIVE_COUNT);
            data.setActiveDailyQuestIds(dailyIds);
            data.setLastDailyDraw(now);
            LOGGER.info("[Quests] Nouveau tirage daily: {}", dailyIds);
        }

        // Nouveau tirage monthly tous les 30 jours
        boolean needsMonthlyDraw = data.getActiveMonthlyQuestIds().isEmpty()
            || now - data.getLastMonthlyDraw() >= 2592000000L;
        if (needsMonthlyDraw) {
            List<String> monthlyIds = pickQuestIds(questFile.getMonthly(), MONTHLY_ACTIVE_COUNT);
            data.setActiveMonthlyQuestIds(monthlyIds);
            data.setLastMonthlyDraw(now);
            LOGGER.info("[Quests] Nouveau tirage monthly: {}", monthlyIds);
        }
    }

    private void unpinIfQuestInactiveOrMissing(ServerPlayer player, QuestProgressData data) {
        String pinnedId = data.getPinnedQuest(player.getUUID());
        if (pinnedId == null) return;

        // The active check itself may trigger a draw.
        Quest pinnedQuest = getActiveQuestById(player.server, pinnedId);
        if (pinnedQuest != null) return;

        data.setPinnedQuest(player.getUUID(), null);
        CivScoreboard.updatePinnedQuest(player, null, 0, 0);
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
            "§7[Quêtes] Votre quête épinglée a expiré ou n'est plus active."));
    }

    /**
     * Shuffles a copy so the pool's order is left as it is; example: a pool of 5 with desiredCount
     * 3 yields the first 3 of the shuffle, with no id repeated unless the pool repeats it.
     */
    private List<String> pickQuestIds(List<Quest> pool, int desiredCount) {
        if (pool == null || pool.isEmpty()) return Collections.emptyList();
        List<Quest> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled);
        int count = Math.min(desiredCount, shuffled.size());
        List<String> ids = new ArrayList<>(count);
        for (int i = 0; i < count; i++) ids.add(shuffled.get(i).getId());
        return ids;
    }

    /**
     * Recharge la sidebar avec la quête épinglée du joueur.
     */
    public void restorePinnedQuest(ServerPlayer player) {
        // Redraws the player's sidebar from the saved pin, clearing the pin and the sidebar when
        // the pinned quest is no longer active.
        QuestProgressData data = QuestProgressData.get(player.server);
        String pinnedId = data.getPinnedQuest(player.getUUID());
        if (pinnedId == null) return;
        Quest quest = getActiveQuestById(player.server, pinnedId);
        if (quest == null) {
            data.setPinnedQuest(player.getUUID(), null);
            CivScoreboard.updatePinnedQuest(player, null, 0, 0);
            return;
        }
        QuestProgressData.PlayerQuestState state = data.getState(player.getUUID(), pinnedId);
        CivScoreboard.updatePinnedQuest(player, quest.getName(), state.progress, quest.getAmount());
    }

    /**
     * Crédite instantanément une quête au joueur (commande debug).
     * Ajoute la quantité requise à la progression puis marque la quête complétée.
     */
    public void debugGive(ServerPlayer player, String questId) {
        // Any loaded quest can be given, active or not, but claiming it still requires it to be
        // active.
        Quest quest = findById(questId);
        if (quest == null) {
            player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cQuête introuvable : " + questId));
            return;
        }
        QuestProgressData data = QuestProgressData.get(player.server);
        // The full amount is added on top of any existing progress, and the quest is left
        // unclaimed.
        data.increment(player.getUUID(), questId, quest.getAmount());
        data.complete(player.getUUID(), questId);
        player.sendSystemMessage(
            net.minecraft.network.chat.Component.literal("§a[Debug] Quête §f" + quest.getName() + " §aaccordée."));
    }

    /**
     * A blank or null quest target accepts any block or entity, compared case-insensitively.
     */
    private boolean matchesTarget(String questTarget, String actionTarget) {
        if (questTarget == null || questTarget.isBlank()) return true;
        return questTarget.equalsIgnoreCase(actionTarget);
    }

    /**
     * A blank or null quest dimension accepts any dimension, compared case-insensitively.
     */
    private boolean matchesDimension(String questDim, String playerDim) {
        if (questDim == null || questDim.isBlank()) return true;
        return questDim.equalsIgnoreCase(playerDim);
    }

    private String getDimensionKey(ServerPlayer player) {
        // Only the path is kept, so a dimension from another namespace with the same path also
        // matches.
        ResourceLocation dim = player.level().dimension().location();
        return dim.getPath(); // "overworld" | "the_nether" | "the_end"
    }
}
