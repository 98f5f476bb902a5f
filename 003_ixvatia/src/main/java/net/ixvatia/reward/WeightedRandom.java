package net.ixvatia.reward;

import java.util.Collection;
import java.util.Random;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Weighted-Random-Algorithmus fuer Reward-Auswahl.
 * Waehlt basierend auf den Gewichtungen der Rewards zufaellig aus.
 */
public class WeightedRandom {

    private static final Random RNG = new Random();

    /**
     * Waehlt einen zufaelligen Reward aus einer Liste von Rewards
     * basierend auf deren Gewichtungen.
     *
     * @param rewards Die verfuegbaren Rewards mit Gewichtungen.
     * @return Der gezogene Reward oder {@code null} wenn keine Rewards mit positivem Gewicht vorhanden.
     */
    @Nullable
    public static Reward pick(@NotNull Collection<Reward> rewards) {
        if (rewards.isEmpty()) return null;

        // Rewards with zero or negative weight are left out of the total and skipped in the loop
        // below, so they can never be picked.
        double totalWeight = rewards.stream()
            .filter(r -> r.getWeight() > 0)
            .mapToDouble(Reward::getWeight)
            .sum();

        if (totalWeight <= 0) return null;

        // The roll lies in [0, total). With weights 70, 20 and 10 the total is 100, and a roll of
        // 75 passes 70 and stops at 90, picking the second reward.
        double roll = RNG.nextDouble() * totalWeight;
        double cumulative = 0.0;

        // If floating-point rounding lets the roll exceed the last cumulative value, the code
        // after the loop returns the last reward with positive weight.
        for (Reward reward : rewards) {
            if (reward.getWeight() <= 0) continue;
            cumulative += reward.getWeight();
            if (roll <= cumulative) {
                return reward;
            }
        }

        // Fallback (sollte eigentlich nicht erreicht werden)
        return rewards.stream()
            .filter(r -> r.getWeight() > 0)
            .reduce((a, b) -> b)
            .orElse(null);
    }
}
