package com.belletra.civilisation.soldier;

/**
 * Modes de patrouille d'un soldat (0 = NONE, 1 = AROUND, 2 = AROUND_TOWER, 3 = ZONE_BOX).
 */
public enum PatrolMode {
    NONE, AROUND, AROUND_TOWER, ZONE_BOX;

    /** Lit un nom synchronisé ou sauvegardé ; un nom inconnu ou vide donne NONE. */
    public static PatrolMode fromName(String name) {
        for (PatrolMode m : values()) {
            if (m.name().equals(name)) return m;
        }
        return NONE;
    }
}
