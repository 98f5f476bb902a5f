/*
 * Keeps per-player quest progress, reset timestamps and pins, plus a shared pool of active daily
 * and monthly quest ids, inside one SavedData instance stored with the overworld. Callers obtain
 * the instance through get(), which reads an existing save with load() or starts empty. They then
 * read or mutate it through the API methods, most of which call setDirty() so the storage knows to
 * write it again. Per-player maps are created lazily on first access. save() flattens every map
 * into NBT lists, and load() rebuilds them, dropping entries whose uuid string cannot be parsed.
 */
package com.belletra.civilisation.quest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Persistent data attached to the Overworld's SavedData system.
 *
 * Stores:
 *  - Per-player quest states (progress, completed, claimed, death flag)
 *  - Per-player daily/monthly reset timestamps
 *  - Per-player pinned quest
 *  - The shared active daily/monthly quest pool and its draw timestamps
 *
 * Data is saved to the world's data folder and survives server restarts.
 * Access via {@link #get(MinecraftServer)}.
 */
public final class QuestProgressData extends SavedData {

    /**
     * Storage looks the data up by this name, so changing it makes existing worlds start with a
     * fresh, empty instance.
     */
    public static final String KEY = "civilisation_quests";

    // ── State ──────────────────────────────────────────────────────────────────────

    public static final class PlayerQuestState {
        /**
         * Fields are public and mutable. Code holding a state can change them directly, but those
         * changes are only persisted if something later calls setDirty().
         */
        public int     progress      = 0;
        public boolean completed     = false;
        public boolean claimed       = false;
        public boolean diedDuringQuest = false;

        /** Epoch millis when this state was created. */
        public long startTime = System.currentTimeMillis();

        /**
         * Integer percentage, capped at 100 and truncated. The long cast keeps progress * 100 from
         * overflowing int. For example, 7 of 20 gives 700 / 20 = 35, 30 of 20 gives 150 capped to
         * 100, and required <= 0 counts as done.
         */
        public int percent(int required) {
            if (required <= 0) return 100;
            return (int) Math.min(100, (long) progress * 100 / required);
        }
    }

    // uuid → (questId → state)
    private final Map<UUID, Map<String, PlayerQuestState>> progress = new LinkedHashMap<>();

    // uuid → epoch millis of last daily/monthly reset
    private final Map<UUID, Long> lastDailyReset   = new HashMap<>();
    /**
     * A player with no entry reads as 0 through the getters, so the first reset check for that
     * player always passes.
     */
    private final Map<UUID, Long> lastMonthlyReset = new HashMap<>();

    // uuid → pinned questId
    private final Map<UUID, String> pinnedQuests = new HashMap<>();

    // ── Shared active quest pool ───────────────────────────────────────────────

    private final List<String> activeDailyQuestIds   = new ArrayList<>();
    /**
     * Shared by all players and kept in draw order. Getters hand out read-only views of these same
     * lists.
     */
    private final List<String> activeMonthlyQuestIds = new ArrayList<>();
    /**
     * Draw timestamps stay 0 until set. This class only stores them; deciding when to redraw
     * happens elsewhere.
     */
    private long lastDailyDraw          = 0;
    private long lastMonthlyDraw        = 0;

    // ── Construction ───────────────────────────────────────────────────────────

    public static QuestProgressData get(MinecraftServer server) {
        // Always the overworld's storage, so every dimension shares one instance. computeIfAbsent
        // calls load when saved data exists and the no-arg constructor otherwise.
        ServerLevel ow = server.overworld();
        return ow.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(QuestProgressData::new, QuestProgressData::load),
                KEY
        );
    }

    // ── Quest state API ────────────────────────────────────────────────────────

    public PlayerQuestState getState(UUID uuid, String questId) {
        // Creates the player map and the quest state on demand and returns the live object.
        // Creating them does not mark the data dirty, so a fresh default state is written only
        // once some other change triggers a save.
        return progress
                .computeIfAbsent(uuid, k -> new LinkedHashMap<>())
                .computeIfAbsent(questId, k -> new PlayerQuestState());
    }

    /**
     * The map is read-only, but the states inside it are the live mutable objects. An unknown
     * player gets an empty map inserted as a side effect.
     */
    public Map<String, PlayerQuestState> getAllStates(UUID uuid) {
        return Collections.unmodifiableMap(
                progress.computeIfAbsent(uuid, k -> new LinkedHashMap<>())
        );
    }

    /** Adds {@code by} to a quest's progress unless it is already claimed. */
    public void increment(UUID uuid, String questId, int by) {
        // Only a claimed quest stops progress. Completion is not checked here, and neither is
        // reaching any target; callers must call complete() themselves.
        var state = getState(uuid, questId);
        if (state.claimed) return;
        state.progress += by;
        setDirty();
    }

    /** Mark a quest as completed. */
    public void complete(UUID uuid, String questId) {
        // Leaves progress and claimed untouched, so completing does not imply claiming.
        getState(uuid, questId).completed = true;
        setDirty();
    }

    /** Mark a quest as claimed. */
    public void claim(UUID uuid, String questId) {
        getState(uuid, questId).claimed = true;
        setDirty();
    }

    /** Remove a player's quest state for a specific quest. */
    public void removeQuestState(UUID uuid, String questId) {
        // Marks dirty only when an entry was actually removed, so removing an absent quest costs
        // no save.
        var states = progress.get(uuid);
        if (states != null && states.remove(questId) != null) setDirty();
    }

    /** Remove quest state for multiple quests across all players. */
    public void removeQuestStatesForAllPlayers(Collection<String> questIds) {
        // Null or empty input returns at once. Otherwise every player's map is scanned for every
        // id.
        if (questIds == null || questIds.isEmpty()) return;
        boolean changed = false;
        for (var playerStates : progress.values()) {
            for (String qId : questIds) {
                if (playerStates.remove(qId) != null) changed = true;
            }
        }
        if (changed) setDirty();
    }

    /** Flag all of a player's non-claimed quest states as died-during-quest. */
    public void recordDeath(UUID uuid) {
        // Only states that already exist are flagged, so a quest first tracked after the death
        // starts clean. Dirty is set even when nothing was flagged.
        var states = progress.computeIfAbsent(uuid, k -> new LinkedHashMap<>());
        for (var state : states.values()) {
            if (!state.claimed) state.diedDuringQuest = true;
        }
        setDirty();
    }

    // ── Pinned quests ────────────────────────────────────────────────────────

    public String getPinnedQuest(UUID uuid) { return pinnedQuests.get(uuid); }

    /**
     * Passing null clears the pin. A player holds at most one pin, and a new one replaces the old.
     */
    public void setPinnedQuest(UUID uuid, String questId) {
        if (questId == null) pinnedQuests.remove(uuid);
        else pinnedQuests.put(uuid, questId);
        setDirty();
    }

    public boolean isPinned(UUID uuid, String questId) {
        // Called on questId, so a null questId throws. With no pin stored it returns false.
        return questId.equals(pinnedQuests.get(uuid));
    }

    // ── Active quest pool ────────────────────────────────────────────────────

    public List<String> getActiveDailyQuestIds()   { return Collections.unmodifiableList(activeDailyQuestIds); }
    public List<String> getActiveMonthlyQuestIds() { return Collections.unmodifiableList(activeMonthlyQuestIds); }
    public long getLastDailyDraw()                { return lastDailyDraw; }
    public long getLastMonthlyDraw()             { return lastMonthlyDraw; }

    /**
     * Replaces the contents in place rather than swapping the list, so views returned earlier by
     * the getter show the new ids. The elements are copied out of the argument.
     */
    public void setActiveDailyQuestIds(List<String> ids) {
        activeDailyQuestIds.clear();
        activeDailyQuestIds.addAll(ids);
        setDirty();
    }

    public void setActiveMonthlyQuestIds(List<String> ids) {
        activeMonthlyQuestIds.clear();
        activeMonthlyQuestIds.addAll(ids);
        setDirty();
    }

    /**
     * Stored as given, with no check against the current time or the previous value.
     */
    public void setLastDailyDraw(long ts) {
        lastDailyDraw = ts;
        setDirty();
    }

    public void setLastMonthlyDraw(long ts) {
        lastMonthlyDraw = ts;
        setDirty();
    }

    // ── Daily / monthly rotation ───────────────────────────────────────────────

    public long getLastDailyReset(UUID uuid)   { return lastDailyReset.getOrDefault(uuid, 0L); }
    /**
     * Returns 0 for players never reset, which makes the elapsed-time check in the reset methods
     * succeed.
     */
    public long getLastMonthlyReset(UUID uuid) { return lastMonthlyReset.getOrDefault(uuid, 0L); }

    /**
     * Clears expired daily quest states (after 24 hours) and updates the timestamp.
     * Returns true if a reset happened.
     */
    public boolean resetDailyIfNeeded(UUID uuid, List<Quest> dailyQuests) {
        // Rolling 24-hour window measured from this player's last reset, not a calendar day. For
        // example, a last reset at 0 means now - 0 is far above 86400000 (24 * 60 * 60 * 1000), so
        // the reset runs.
        long now  = System.currentTimeMillis();
        long last = getLastDailyReset(uuid);
        if (now - last < 86400000L) return false;

        var states = progress.computeIfAbsent(uuid, k -> new LinkedHashMap<>());
        // Removes only the states keyed by the given quests' ids. Any other states the player has
        // are kept.
        for (Quest q : dailyQuests) states.remove(q.getId());
        // Stores the time of the check itself, so the next window starts now rather than at the
        // previous boundary.
        lastDailyReset.put(uuid, now);
        setDirty();
        return true;
    }

    /**
     * Clears expired monthly quest states (after 30 days) and updates the timestamp.
     * Returns true if a reset happened.
     */
    public boolean resetMonthlyIfNeeded(UUID uuid, List<Quest> monthlyQuests) {
        long now  = System.currentTimeMillis();
        long last = getLastMonthlyReset(uuid);
        // 2592000000 is 30 * 24 * 60 * 60 * 1000. It exceeds the int range, hence the long
        // literal. The window is a rolling 30 days per player.
        if (now - last < 2592000000L) return false;

        var states = progress.computeIfAbsent(uuid, k -> new LinkedHashMap<>());
        for (Quest q : monthlyQuests) states.remove(q.getId());
        lastMonthlyReset.put(uuid, now);
        setDirty();
        return true;
    }

    // ── SavedData serialisation ────────────────────────────────────────────────

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
        // Player quest states
        ListTag playersTag = new ListTag();
        // The outer map is a LinkedHashMap, so players are written in the order they were first
        // seen. Quest lists keep their insertion order too.
        progress.forEach((uuid, quests) -> {
            CompoundTag pt = new CompoundTag();
            pt.putString("uuid", uuid.toString());

            ListTag questsTag = new ListTag();
            quests.forEach((qId, state) -> {
                CompoundTag qt = new CompoundTag();
                qt.putString("id",             qId);
                qt.putInt   ("progress",       state.progress);
                qt.putBoolean("completed",     state.completed);
                qt.putBoolean("claimed",       state.claimed);
                qt.putBoolean("diedDuringQuest", state.diedDuringQuest);
                // Saved so that load can restore it. Otherwise each state would take the load time
                // from its field initializer.
                qt.putLong  ("startTime",      state.startTime);
                questsTag.add(qt);
            });
            pt.put("quests", questsTag);
            playersTag.add(pt);
        });
        // Each section uses its own key, and load reads the keys independently, so one absent
        // section does not affect the others.
        tag.put("progress", playersTag);

        // Daily reset timestamps
        ListTag drTag = new ListTag();
        lastDailyReset.forEach((uuid, ts) -> {
            CompoundTag e = new CompoundTag();
            e.putString("uuid", uuid.toString());
            e.putLong  ("ts",   ts);
            drTag.add(e);
        });
        tag.put("dailyResets", drTag);

        // Monthly reset timestamps
        ListTag mrTag = new ListTag();
        lastMonthlyReset.forEach((uuid, ts) -> {
            CompoundTag e = new CompoundTag();
            e.putString("uuid", uuid.toString());
            e.putLong  ("ts",   ts);
            mrTag.add(e);
        });
        tag.put("monthlyResets", mrTag);

        // Pinned quests
        ListTag pinnedTag = new ListTag();
        pinnedQuests.forEach((uuid, questId) -> {
            CompoundTag e = new CompoundTag();
            e.putString("uuid",    uuid.toString());
            e.putString("questId", questId);
            pinnedTag.add(e);
        });
        tag.put("pinnedQuests", pinnedTag);

        // Active quest pool
        ListTag activeDailyTag = new ListTag();
        for (String id : activeDailyQuestIds) activeDailyTag.add(StringTag.valueOf(id));
        tag.put("activeDailyQuestIds", activeDailyTag);

        ListTag activeMonthlyTag = new ListTag();
        for (String id : activeMonthlyQuestIds) activeMonthlyTag.add(StringTag.valueOf(id));
        tag.put("activeMonthlyQuestIds", activeMonthlyTag);

        // Written as plain longs. On load a missing key reads back as 0, the same as never drawn.
        tag.putLong("lastDailyDraw",   lastDailyDraw);
        tag.putLong("lastMonthlyDraw", lastMonthlyDraw);

        return tag;
    }

    public static QuestProgressData load(CompoundTag tag, HolderLookup.Provider reg) {
        QuestProgressData data = new QuestProgressData();

        // getList returns an empty list when the key is missing or holds another tag type, so an
        // older save without a section loads with defaults.
        ListTag playersTag = tag.getList("progress", Tag.TAG_COMPOUND);
        for (int i = 0; i < playersTag.size(); i++) {
            CompoundTag pt = playersTag.getCompound(i);
            // A malformed uuid makes UUID.fromString throw IllegalArgumentException, and then this
            // player's entire quest list is dropped.
            try {
                UUID uuid = UUID.fromString(pt.getString("uuid"));
                Map<String, PlayerQuestState> quests = new LinkedHashMap<>();

                ListTag questsTag = pt.getList("quests", Tag.TAG_COMPOUND);
                for (int j = 0; j < questsTag.size(); j++) {
                    CompoundTag qt    = questsTag.getCompound(j);
                    PlayerQuestState s = new PlayerQuestState();
                    s.progress         = qt.getInt     ("progress");
                    s.completed        = qt.getBoolean ("completed");
                    s.claimed          = qt.getBoolean ("claimed");
                    s.diedDuringQuest  = qt.getBoolean ("diedDuringQuest");
                    // Overwrites the creation-time default set when the state object was
                    // constructed.
                    s.startTime        = qt.getLong    ("startTime");
                    // If the same id appears twice for a player, the later entry replaces the
                    // earlier one.
                    quests.put(qt.getString("id"), s);
                }
                // Records with the same uuid are not merged; a later one replaces the earlier map.
                data.progress.put(uuid, quests);
            } catch (IllegalArgumentException ignored) { /* bad UUID – skip */ }
        }

        ListTag drTag = tag.getList("dailyResets", Tag.TAG_COMPOUND);
        for (int i = 0; i < drTag.size(); i++) {
            CompoundTag e = drTag.getCompound(i);
            try {
                // A malformed uuid skips just this timestamp entry, so that player's next reset
                // check treats them as never reset.
                data.lastDailyReset.put(UUID.fromString(e.getString("uuid")), e.getLong("ts"));
            } catch (IllegalArgumentException ignored) { }
        }

        ListTag mrTag = tag.getList("monthlyResets", Tag.TAG_COMPOUND);
        for (int i = 0; i < mrTag.size(); i++) {
            CompoundTag e = mrTag.getCompound(i);
            try {
                data.lastMonthlyReset.put(UUID.fromString(e.getString("uuid")), e.getLong("ts"));
            } catch (IllegalArgumentException ignored) { }
        }

        ListTag pinnedTag = tag.getList("pinnedQuests", Tag.TAG_COMPOUND);
        for (int i = 0; i < pinnedTag.size(); i++) {
            CompoundTag e = pinnedTag.getCompound(i);
            try {
                // A skipped pin simply leaves the player unpinned.
                data.pinnedQuests.put(UUID.fromString(e.getString("uuid")), e.getString("questId"));
            } catch (IllegalArgumentException ignored) { }
        }

        // Active quest pool
        ListTag activeDailyTag = tag.getList("activeDailyQuestIds", Tag.TAG_STRING);
        // Read as string tags, matching how save wrote them, and kept in saved order.
        for (int i = 0; i < activeDailyTag.size(); i++) {
            data.activeDailyQuestIds.add(activeDailyTag.getString(i));
        }
        ListTag activeMonthlyTag = tag.getList("activeMonthlyQuestIds", Tag.TAG_STRING);
        for (int i = 0; i < activeMonthlyTag.size(); i++) {
            data.activeMonthlyQuestIds.add(activeMonthlyTag.getString(i));
        }
        data.lastDailyDraw   = tag.getLong("lastDailyDraw");
        data.lastMonthlyDraw = tag.getLong("lastMonthlyDraw");

        return data;
    }
}
