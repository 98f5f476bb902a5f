// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Objectives, the scores of each holder name under them, and which objective each display slot shows. */
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Integer>> scores = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);

    public Objective getObjective(String name) { return objectives.get(name); }

    /**
     * Criteria, render type, auto-update flag and number format are ignored and only the name and
     * display name are kept, unlike Minecraft's Objective, which stores them all.
     */
    public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName, ObjectiveCriteria.RenderType renderType,
                                  boolean displayAutoUpdate, NumberFormat numberFormat) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists");
        Objective objective = new Objective(name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    /** Drops the objective, its scores and its display slots. */
    public void removeObjective(Objective objective) {
        objectives.remove(objective.getName());
        displayed.values().removeIf(o -> o == objective);
        for (Map<Objective, Integer> byObjective : scores.values()) byObjective.remove(objective);
        scores.values().removeIf(Map::isEmpty);
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) { displayed.put(slot, objective); }
    public Objective getDisplayObjective(DisplaySlot slot) { return displayed.get(slot); }

    /** Every holder with a score under any objective. */
    public Collection<ScoreHolder> getTrackedPlayers() {
        List<ScoreHolder> holders = new ArrayList<>();
        for (String name : scores.keySet()) holders.add(ScoreHolder.forNameOnly(name));
        return holders;
    }

    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        Map<Objective, Integer> byObjective = scores.computeIfAbsent(holder.getScoreboardName(), n -> new LinkedHashMap<>());
        byObjective.putIfAbsent(objective, 0);
        return new ScoreAccess() {
            @Override public void set(int score) { byObjective.put(objective, score); }
        };
    }

    public void resetSinglePlayerScore(ScoreHolder holder, Objective objective) {
        Map<Objective, Integer> byObjective = scores.get(holder.getScoreboardName());
        if (byObjective == null) return;
        byObjective.remove(objective);
        if (byObjective.isEmpty()) scores.remove(holder.getScoreboardName());
    }

    /** The holder names scored under the objective, highest score first. */
    public List<String> listScores(Objective objective) {
        List<String> names = new ArrayList<>();
        scores.forEach((name, byObjective) -> { if (byObjective.containsKey(objective)) names.add(name); });
        names.sort((a, b) -> Integer.compare(scores.get(b).get(objective), scores.get(a).get(objective)));
        return names;
    }
}
