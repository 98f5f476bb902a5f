// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Runs goals by priority (lower first): a goal starts if no running goal of higher or equal priority holds one of its flags. */
public class GoalSelector {
    private final List<Entry> entries = new ArrayList<>();

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    public void addGoal(int priority, Goal goal) {
        int at = 0;
        while (at < entries.size() && entries.get(at).priority <= priority) at++;
        entries.add(at, new Entry(priority, goal));
    }

    public void tick() {
        for (Entry entry : entries) {
            if (entry.running && !entry.goal.canContinueToUse()) stop(entry);
        }
        for (Entry entry : entries) {
            if (entry.running || blocked(entry) || !entry.goal.canUse()) continue;
            for (Entry other : entries) {
                if (other.running && !Collections.disjoint(other.goal.getFlags(), entry.goal.getFlags())) stop(other);
            }
            entry.running = true;
            entry.goal.start();
        }
        for (Entry entry : entries) if (entry.running) entry.goal.tick();
    }

    private boolean blocked(Entry entry) {
        for (Entry other : entries) {
            if (other.running && other.priority <= entry.priority && !Collections.disjoint(other.goal.getFlags(), entry.goal.getFlags())) return true;
        }
        return false;
    }

    private static void stop(Entry entry) {
        entry.running = false;
        entry.goal.stop();
    }
}
