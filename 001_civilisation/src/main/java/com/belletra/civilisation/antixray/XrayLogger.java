/*
 * Sends anti-xray alerts over HTTP as hand-built JSON strings through one shared HttpClient. Each
 * call to log POSTs a flag record to the log API when its base URL property is set, and cheat
 * events also post an embed to a Discord webhook when that property is set. Requests are sent
 * asynchronously, so the calling server thread does not wait; failures and error statuses are only
 * written to the logger.
 */
package com.belletra.civilisation.antixray;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Envoie les alertes XRAY vers :
 *  1. L'API de logs externe (POST /api/xray/flag) pour les scores SUSPECT et CHEAT.
 *  2. Un webhook Discord (POST webhook URL) uniquement pour les scores CHEAT.
 *
 * Les exceptions réseau sont capturées et journalisées pour ne jamais bloquer le jeu.
 */
public final class XrayLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger("CivilisationMod/XrayLogger");
    /**
     * One client reused for every request; sendAsync calls on it run off the server thread.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * These strings are written as-is into the JSON "event" field, so they must stay free of
     * quotes and backslashes, which are not escaped there.
     */
    public static final String EVENT_SUSPECT = "XRAY_SUSPECT";
    public static final String EVENT_CHEAT   = "XRAY_CHEAT";

    private XrayLogger() {}

    /**
     * Point d'entrée principal appelé par XrayProtectionManager.
     *
     * @param player  le joueur concerné
     * @param score   le score d'anomalie calculé
     * @param event   {@link #EVENT_SUSPECT} ou {@link #EVENT_CHEAT}
     * @param coords  la dernière position où un minerai a été miné
     */
    public static void log(ServerPlayer player, double score, String event, BlockPos coords) {
        // The API payload is built even when the API URL is blank, since the blank check happens
        // inside sendToApi.
        String payload = buildJsonPayload(player, score, event, coords);
        sendToApi(payload);
        // equals is called on the constant, so a null event does not throw and simply skips the
        // webhook.
        if (EVENT_CHEAT.equals(event)) {
            sendToDiscord(player, score, coords);
        }
    }

    // ── Construction du payload JSON (sans bibliothèque externe) ───────────

    private static String buildJsonPayload(ServerPlayer player, double score,
                                           String event, BlockPos coords) {
        // A null position is reported as 0,0,0 rather than omitted, keeping the coords array at
        // three numbers.
        int bx = coords != null ? coords.getX() : 0;
        int by = coords != null ? coords.getY() : 0;
        int bz = coords != null ? coords.getZ() : 0;
        // The score is formatted with one decimal place and the timestamp is in epoch seconds from
        // Instant.
        return String.format(
                "{\"player\":\"%s\",\"uuid\":\"%s\",\"event\":\"%s\",\"score\":%.1f," +
                "\"coords\":[%d,%d,%d],\"timestamp\":%d}",
                escapeJson(player.getName().getString()),
                player.getUUID().toString(),
                event,
                score,
                bx, by, bz,
                Instant.now().getEpochSecond()
        );
    }

    // ── API externe ────────────────────────────────────────────────────────

    private static void sendToApi(String payload) {
        final String base = XrayConfig.API_BASE_URL;
        // Null or whitespace-only disables sending; the property defaults to an empty string.
        if (base == null || base.isBlank()) return;
        final String url = base.stripTrailing() + "/api/xray/flag";
        // URI.create throws on a malformed address; the catch turns that into a logged error
        // instead of an exception reaching the tick handler.
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(payload))
                    .build();
            // sendAsync returns at once; the callback later logs a transport failure or any status
            // of 400 and above, and the response body is discarded.
            HTTP.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                    .whenComplete((resp, err) -> {
                        if (err != null) {
                            LOGGER.warn("[AntiXray] Échec envoi API: {}", err.getMessage());
                        } else if (resp.statusCode() >= 400) {
                            LOGGER.warn("[AntiXray] API a répondu HTTP {}", resp.statusCode());
                        }
                    });
        } catch (Exception e) {
            LOGGER.error("[AntiXray] Erreur construction requête API: {}", e.getMessage());
        }
    }

    // ── Webhook Discord ────────────────────────────────────────────────────

    private static void sendToDiscord(ServerPlayer player, double score, BlockPos coords) {
        final String webhookUrl = XrayConfig.DISCORD_WEBHOOK_URL;
        if (webhookUrl == null || webhookUrl.isBlank()) return;

        int bx = coords != null ? coords.getX() : 0;
        int by = coords != null ? coords.getY() : 0;
        int bz = coords != null ? coords.getZ() : 0;

        // Payload Discord Rich Embed
        String discordPayload = String.format(
                "{\"embeds\":[{" +
                "\"title\":\"🚨 Détection Xray — CHEAT\"," +
                "\"color\":16711680," +
                "\"fields\":[" +
                "{\"name\":\"Joueur\",\"value\":\"%s\",\"inline\":true}," +
                "{\"name\":\"Score\",\"value\":\"%.1f\",\"inline\":true}," +
                "{\"name\":\"UUID\",\"value\":\"%s\",\"inline\":false}," +
                "{\"name\":\"Position\",\"value\":\"`%d, %d, %d`\",\"inline\":false}" +
                "]}]}",
                escapeJson(player.getName().getString()),
                score,
                player.getUUID().toString(),
                bx, by, bz
        );

        // Same pattern as the API call: a malformed webhook address is logged here and never
        // propagates.
        try {
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(webhookUrl))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(discordPayload))
                    .build();
            // Only transport failures are logged for the webhook; HTTP error statuses are not
            // checked.
            HTTP.sendAsync(req, HttpResponse.BodyHandlers.discarding())
                    .whenComplete((resp, err) -> {
                        if (err != null) {
                            LOGGER.warn("[AntiXray] Échec webhook Discord: {}", err.getMessage());
                        }
                    });
        } catch (Exception e) {
            LOGGER.error("[AntiXray] Erreur construction requête Discord: {}", e.getMessage());
        }
    }

    // ── Utilitaire JSON ────────────────────────────────────────────────────

    private static String escapeJson(String s) {
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; a"b\c becomes a\"b\\c.
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
