package com.belletra.civilisation.antixray;

/**
 * Calcule un score d'anomalie à partir des statistiques d'un {@link XrayTracker}.
 *
 *  Formule :
 *    score = (orePerMin    * 3)
 *          + (timeFactor   * 1)
 *          + (consistency  * 5)
 *
 * Où :
 *   • orePerMin     = minerais minés par minute
 *   • timeFactor    = bonus quand l'intervalle moyen entre minerais est très court
 *   • consistency   = ratio de cohérence de la direction (0.0–1.0) × 5
 */
public final class XrayScoreCalculator {

    /**
     * The declaration order is the severity order. The manager compares ordinals, so a new level
     * must be inserted at its rank.
     */
    public enum SuspicionLevel { NORMAL, SUSPECT, CHEAT }

    private XrayScoreCalculator() {}

    /**
     * Indique si le tracker contient assez de blocs et de minerais pour être évalué.
     */
    public static boolean hasEnoughData(XrayTracker tracker) {
        // Both minimums must be met: at least 50 blocks mined and at least 3 ores.
        return tracker.getTotalBlocksMined() >= XrayConfig.MIN_BLOCKS_BEFORE_SCORING
            && tracker.getOresMined() >= XrayConfig.MIN_ORES_BEFORE_SCORING;
    }

    /**
     * Retourne le score d'anomalie (0+).
     * Un score ≥ {@link XrayConfig#SCORE_CHEAT} indique un cheat confirmé.
     */
    public static double computeScore(XrayTracker tracker) {
        double opm = tracker.getOresPerMinute();
        double t   = tracker.getAvgTimeBetweenOres();

        // timeFactor : croît quand l'intervalle diminue (1/t en secondes × 10)
        // On borne à 50 pour limiter la contribution
        double timeFactor;
        // A non-positive interval, or the MAX_VALUE sentinel, adds nothing to the score.
        if (t <= 0.0 || t == Double.MAX_VALUE) {
            timeFactor = 0.0;
        } else {
            double tSecs = t / 1000.0;          // ms → secondes
            // For example, 2000 ms gives 2 s and 1/2 × 10 = 5. Any interval of 200 ms or less
            // reaches the cap of 50.
            timeFactor = Math.min(50.0, (1.0 / tSecs) * 10.0);
        }

        double consistency = tracker.getMiningDirectionConsistency(); // 0–1

        // For example, opm 20, interval 2000 ms and consistency 0.8 give 60 + 5 + 4 = 69, which is
        // SUSPECT. With consistency at most 1, the last two terms add at most 55, so CHEAT needs
        // opm of at least about 11.7.
        return (opm * 3.0) + timeFactor + (consistency * 5.0);
    }

    /**
     * Traduit un score en niveau de suspicion.
     */
    public static SuspicionLevel getLevel(double score) {
        // Both thresholds are inclusive: 50.0 is SUSPECT and 90.0 is CHEAT.
        if (score >= XrayConfig.SCORE_CHEAT)   return SuspicionLevel.CHEAT;
        if (score >= XrayConfig.SCORE_SUSPECT) return SuspicionLevel.SUSPECT;
        return SuspicionLevel.NORMAL;
    }
}
