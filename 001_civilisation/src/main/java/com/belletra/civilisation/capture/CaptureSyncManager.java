/*
 * Keeps the capture data in memory and synced with two JSON files under the config folder's
 * civilisation directory. capture-sync.json holds teams, players, zones and subclaims, plus any
 * other root keys, which are kept aside and written back as they were. alliances-sync.json holds
 * the alliance list. A file is reloaded when its modification time is newer than the one last
 * seen, and alliances are also re-read every 20 seconds. IO errors surface as
 * IllegalStateException.
 */
package com.belletra.civilisation.capture;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

public final class CaptureSyncManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * 20000 ms between forced alliance re-reads when no file timestamp has changed.
     */
    private static final long ALLIANCES_REFRESH_MS = 20_000L;

    private final Path syncPath;
    private final Path alliancesPath;
    /**
     * Replaced wholesale on each load, so a reference from an earlier getData call keeps pointing
     * at the old object.
     */
    private CaptureSyncData data;
    /**
     * Root keys outside the model, kept so that saveNow writes them back unchanged.
     */
    private JsonObject extraRootFields;
    /**
     * Updated after each load and save, so the manager's own writes do not look like outside
     * edits.
     */
    private FileTime lastModified;
    private FileTime lastAlliancesModified;
    private long lastAlliancesRefreshAt;

    /**
     * Reads or creates the files at once, so construction can throw IllegalStateException.
     */
    public CaptureSyncManager() {
        this.syncPath = FMLPaths.CONFIGDIR.get().resolve("civilisation").resolve("capture-sync.json");
        this.alliancesPath = FMLPaths.CONFIGDIR.get().resolve("civilisation").resolve("alliances-sync.json");
        this.data = new CaptureSyncData();
        this.extraRootFields = new JsonObject();
        this.lastAlliancesRefreshAt = 0L;
        loadNow();
    }

    /**
     * Returns the live object; changes made through it, as finishCapture does, reach disk on the
     * next saveNow.
     */
    public synchronized CaptureSyncData getData() {
        return data;
    }

    public synchronized void loadNow() {
        try {
            Files.createDirectories(syncPath.getParent());
            // A missing file is created from the current in-memory data, with the alliances file's
            // entries, which saveNow writes back there.
            if (!Files.exists(syncPath)) {
                data.alliances = loadAlliances();
                saveNow();
                lastModified = Files.getLastModifiedTime(syncPath);
                return;
            }
            try (Reader reader = Files.newBufferedReader(syncPath, StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                CaptureSyncData loaded = GSON.fromJson(root, CaptureSyncData.class);
                this.data = loaded != null ? loaded : new CaptureSyncData();
                JsonObject extras = new JsonObject();
                // Copies every non-model key so unknown fields survive the next save.
                for (String key : root.keySet()) {
                    if (isCoreCaptureKey(key)) {
                        continue;
                    }
                    JsonElement val = root.get(key);
                    if (val != null) {
                        extras.add(key, val);
                    }
                }
                this.extraRootFields = extras;
            }
            lastModified = Files.getLastModifiedTime(syncPath);
            // Any alliances stored in capture-sync.json are always replaced by the alliances file,
            // or by an empty list when that file is absent.
            data.alliances = loadAlliances();
            // Null when the file is absent, so the file appearing later triggers a reload.
            lastAlliancesModified = Files.exists(alliancesPath) ? Files.getLastModifiedTime(alliancesPath) : null;
            lastAlliancesRefreshAt = System.currentTimeMillis();
        } catch (IOException e) {
            throw new IllegalStateException("Impossible de charger capture-sync.json", e);
        }
    }

    public synchronized void reloadIfChanged() {
        try {
            long now = System.currentTimeMillis();
            // Only a strictly newer timestamp triggers a reload; a deleted main file does not.
            boolean shouldReloadMain = Files.exists(syncPath) && (lastModified == null || Files.getLastModifiedTime(syncPath).compareTo(lastModified) > 0);
            boolean shouldReloadAlliances = Files.exists(alliancesPath) && (lastAlliancesModified == null || Files.getLastModifiedTime(alliancesPath).compareTo(lastAlliancesModified) > 0);
            boolean periodicAllianceRefresh = (now - lastAlliancesRefreshAt) >= ALLIANCES_REFRESH_MS;
            // A full load already re-reads alliances, so the periodic refresh runs only when
            // nothing changed.
            if (shouldReloadMain || shouldReloadAlliances) {
                loadNow();
            } else if (periodicAllianceRefresh) {
                data.alliances = loadAlliances();
                lastAlliancesModified = Files.exists(alliancesPath) ? Files.getLastModifiedTime(alliancesPath) : null;
                lastAlliancesRefreshAt = now;
            }
        } catch (IOException e) {
            throw new IllegalStateException("Impossible de verifier capture-sync.json", e);
        }
    }

    public synchronized void saveNow() {
        try {
            Files.createDirectories(syncPath.getParent());
            // Alliances are a model field, so they are written into capture-sync.json as well as
            // into their own file.
            JsonObject root = GSON.toJsonTree(data).getAsJsonObject();
            for (String key : extraRootFields.keySet()) {
                root.add(key, extraRootFields.get(key));
            }
            try (Writer writer = Files.newBufferedWriter(syncPath, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            // Taken straight after writing so the next reloadIfChanged does not reload this save.
            lastModified = Files.getLastModifiedTime(syncPath);
            try (Writer writer = Files.newBufferedWriter(alliancesPath, StandardCharsets.UTF_8)) {
                GSON.toJson(data.alliances, writer);
            }
            lastAlliancesModified = Files.getLastModifiedTime(alliancesPath);
        } catch (IOException e) {
            throw new IllegalStateException("Impossible de sauvegarder capture-sync.json", e);
        }
    }

    public Path getSyncPath() {
        return syncPath;
    }

    private List<CaptureSyncData.AllianceData> loadAlliances() throws IOException {
        if (!Files.exists(alliancesPath)) {
            return new ArrayList<>();
        }
        try (Reader reader = Files.newBufferedReader(alliancesPath, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file, which falls back to an empty list.
            List<CaptureSyncData.AllianceData> alliances = GSON.fromJson(reader, new TypeToken<List<CaptureSyncData.AllianceData>>() {}.getType());
            return alliances != null ? alliances : new ArrayList<>();
        }
    }

    /**
     * These keys are read into the model; every other root key goes to extraRootFields.
     */
    private boolean isCoreCaptureKey(String key) {
        return "teams".equals(key)
                || "players".equals(key)
                || "zones".equals(key)
                || "subclaims".equals(key)
                || "alliances".equals(key);
    }
}
