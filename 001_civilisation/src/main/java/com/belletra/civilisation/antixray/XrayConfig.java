package com.belletra.civilisation.antixray;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Configuration centrale de la détection XRAY.
 */
public final class XrayConfig {

    /** Blocs dont la présence fréquente est suspecte (minerais cachés par les anti-xray). */
    public static final Set<Block> HIDDEN_ORES = Set.of(
            Blocks.DIAMOND_ORE,
            Blocks.DEEPSLATE_DIAMOND_ORE,
            Blocks.GOLD_ORE,
            Blocks.DEEPSLATE_GOLD_ORE,
            Blocks.IRON_ORE,
            Blocks.DEEPSLATE_IRON_ORE,
            Blocks.EMERALD_ORE,
            Blocks.DEEPSLATE_EMERALD_ORE,
            Blocks.REDSTONE_ORE,
            Blocks.DEEPSLATE_REDSTONE_ORE,
            Blocks.LAPIS_ORE,
            Blocks.DEEPSLATE_LAPIS_ORE,
            Blocks.COPPER_ORE,
            Blocks.DEEPSLATE_COPPER_ORE,
            Blocks.COAL_ORE,
            Blocks.DEEPSLATE_COAL_ORE,
            Blocks.ANCIENT_DEBRIS,
            Blocks.NETHER_GOLD_ORE,
            Blocks.NETHER_QUARTZ_ORE
    );

    // ── Seuils de score ────────────────────────────────────────────────────
    /** Score ≥ 50 → joueur suspect (log console + API). */
    public static final double SCORE_SUSPECT = 50.0;

    /** Score ≥ 90 → cheat confirmé (log + envoi API/Discord). */
    public static final double SCORE_CHEAT = 90.0;

    // ── Fenêtre de données requise avant évaluation ───────────────────────
    public static final int CONSECUTIVE_CHECKS_REQUIRED = 3;

    /** Nombre minimal de blocs minés avant d'évaluer le score. */
    public static final int MIN_BLOCKS_BEFORE_SCORING = 50;

    /** Nombre minimal de minerais trouvés avant de scorer. */
    public static final int MIN_ORES_BEFORE_SCORING = 3;

    // ── API / Discord ──────────────────────────────────────────────────────
    /**
     * URL de base de l'API de logs.
     * Laisser vide pour désactiver l'envoi réseau.
     */
    public static final String API_BASE_URL = System.getProperty("civilisation.xray.api_url", "");

    /**
     * URL complète du webhook Discord.
     * Laisser vide pour désactiver les alertes Discord.
     */
    public static final String DISCORD_WEBHOOK_URL = System.getProperty("civilisation.xray.discord_webhook", "");

    /** Délai minimum entre deux envois Discord pour le même joueur (millisecondes). */
    public static final long DISCORD_COOLDOWN_MS = 10 * 60 * 1000L; // 10 minutes

    /** Intervalle de vérification du score en ticks (100 ticks = 5 secondes). */
    public static final int SCORE_INTERVAL_TICKS = 100;

    /**
     * This class holds constants only and is never instantiated. Both URLs are read from system
     * properties once, when the class loads, so changing them needs a restart, and a blank value
     * turns that network send off. CONSECUTIVE_CHECKS_REQUIRED counts scoring passes, not ticks:
     * at 100 ticks per pass, the first and third passes are 200 ticks apart, about 10 seconds at
     * 20 ticks per second.
     */
    private XrayConfig() {}
}
