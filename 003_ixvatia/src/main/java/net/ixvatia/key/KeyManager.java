package net.ixvatia.key;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.ixvatia.IxvaTia;
import net.ixvatia.crate.CrateManager;
import net.minecraft.core.NonNullList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads, stores, gives and validates physical and virtual crate keys.
 *
 * Keys live under config/ixvatia/keys/<key_id>.json
 */
public class KeyManager {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final MinecraftServer server;
    private final Map<String, CrateKey> keys = new LinkedHashMap<>();
    private final Path keysDir;

    public KeyManager(@NotNull MinecraftServer server) {
        this.server  = server;
        this.keysDir = server.getServerDirectory()
                .resolve("config").resolve("ixvatia").resolve("keys");
    }

    // Loading

    public void load() {
        // Clearing first means keys whose files were removed disappear on reload.
        keys.clear();
        try {
            Files.createDirectories(this.keysDir);
        } catch (IOException e) {
            IxvaTia.LOGGER.error("[IxvaTia] Could not create keys directory.", e);
            // If the directory cannot be created, the map stays empty.
            return;
        }

        // Create a default example key if the directory is empty
        try {
            // The default key is written only when the directory has no entries at all.
            if (isDirectoryEmpty(this.keysDir)) {
                createDefaultKey();
            }
        } catch (IOException e) {
            IxvaTia.LOGGER.warn("[IxvaTia] Could not check keys directory.", e);
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(this.keysDir, "*.json")) {
            for (Path file : stream) {
                // replace removes every ".json" in the name, not just the suffix. CrateKey then
                // lower-cases the id, so file names differing only in case share one map entry,
                // and the last one read wins.
                String id = file.getFileName().toString().replace(".json", "");
                try (Reader reader = Files.newBufferedReader(file)) {
                    JsonObject json = GSON.fromJson(reader, JsonObject.class);
                    CrateKey key = CrateKey.fromJson(id, json);
                    this.keys.put(key.getId(), key);
                    IxvaTia.LOGGER.info("[IxvaTia] Loaded key: {}", id);
                } catch (Exception e) {
                    // A bad file is logged with its message only, and loading continues with the
                    // next file.
                    IxvaTia.LOGGER.error("[IxvaTia] Failed to load key '{}': {}", id, e.getMessage());
                }
            }
        } catch (IOException e) {
            IxvaTia.LOGGER.error("[IxvaTia] Failed to read keys directory.", e);
        }
    }

    public void saveKey(@NotNull CrateKey key) {
        // The file name uses the lower-cased id, so a key loaded from "Foo.json" is saved as
        // "foo.json".
        Path file = this.keysDir.resolve(key.getId() + ".json");
        try (Writer writer = Files.newBufferedWriter(file)) {
            GSON.toJson(key.toJson(), writer);
        } catch (IOException e) {
            IxvaTia.LOGGER.error("[IxvaTia] Failed to save key '{}'.", key.getId(), e);
        }
    }

    private void createDefaultKey() {
        CrateKey key = new CrateKey("wooden_key");
        key.setDisplayName("§6Wooden Key");
        key.setMaterial("minecraft:tripwire_hook");
        key.setLore(List.of("§7Opens a Wooden Crate."));
        saveKey(key);
        IxvaTia.LOGGER.info("[IxvaTia] Created default key: wooden_key");
    }

    // Key giving

    /**
     * Gives the player the given number of physical key items.
     * If the player's inventory is full the key is dropped on the ground.
     */
    public void giveKey(@NotNull Player player, @NotNull CrateKey key, int amount) {
        // Virtual keys return here without giving anything or changing any counter.
        if (key.isVirtual()) return; // Virtual keys are not given physically.

        ItemStack stack = key.createItem();
        stack.setCount(Math.min(amount, stack.getMaxStackSize()));

        int remaining = amount;
        // An amount of zero or less gives nothing. With amount 100 and a max stack size of 64,
        // this gives 64 and then 36.
        while (remaining > 0) {
            int give = Math.min(remaining, stack.getMaxStackSize());
            // A fresh item is made each round. Whatever add() does not place is left in toGive and
            // dropped.
            ItemStack toGive = key.createItem();
            toGive.setCount(give);

            if (!player.getInventory().add(toGive) || !toGive.isEmpty()) {
                player.drop(toGive, false);
            }
            remaining -= give;
        }
    }

    // Key validation / consumption

    /**
     * Returns true if the player has at least {@code amount} of the given key.
     * Works for both physical (inventory) and virtual (stored in player data) keys.
     */
    public boolean hasKey(@NotNull Player player, @NotNull CrateKey key, int amount) {
        // The virtual count lives in player data. Without a crate manager, the player is treated
        // as having none.
        if (key.isVirtual()) {
            CrateManager cm = IxvaTia.getCrateManager();
            if (cm == null) return false;
            return cm.getPlayerData().get(player.getUUID()).hasVirtualKeys(key.getId(), amount);
        }

        int found = 0;
        // Only the main inventory list is searched, not offhand or armor.
        for (ItemStack stack : player.getInventory().items) {
            if (key.matches(stack)) {
                found += stack.getCount();
                if (found >= amount) return true;
            }
        }
        return false;
    }

    /**
     * Consumes {@code amount} of the given key from the player.
     * For physical keys this removes items from inventory.
     * For virtual keys this decrements the stored counter.
     * @return true if successful, false if player does not have enough.
     */
    public boolean consumeKey(@NotNull Player player, @NotNull CrateKey key, int amount) {
        if (key.isVirtual()) {
            CrateManager cm = IxvaTia.getCrateManager();
            if (cm == null) return false;
            return cm.getPlayerData().get(player.getUUID()).consumeVirtualKeys(key.getId(), amount);
        }

        // The full amount is checked before anything is removed, so a physical consume never takes
        // only part of the amount.
        if (!hasKey(player, key, amount)) return false;

        int toRemove = amount;
        NonNullList<ItemStack> items = player.getInventory().items;
        for (int i = 0; i < items.size() && toRemove > 0; i++) {
            ItemStack stack = items.get(i);
            if (key.matches(stack)) {
                int take = Math.min(stack.getCount(), toRemove);
                // shrink changes the inventory's own stack in place.
                stack.shrink(take);
                toRemove -= take;
            }
        }
        return true;
    }

    // Accessors

    @Nullable
    public CrateKey getKey(@Nullable String id) {
        if (id == null) return null;
        // The lookup is lower-cased to match ids as they are stored.
        return this.keys.get(id.toLowerCase());
    }

    /** Finds the CrateKey matching an item stack, or null. */
    @Nullable
    public CrateKey getKeyFromItem(@Nullable ItemStack stack) {
        String id = CrateKey.getKeyId(stack);
        return id != null ? getKey(id) : null;
    }

    @NotNull
    public Collection<CrateKey> getKeys() {
        // A read-only view that reflects later loads and registrations.
        return Collections.unmodifiableCollection(this.keys.values());
    }

    public void register(@NotNull CrateKey key) {
        // Replaces any key with the same id and writes it to disk immediately.
        this.keys.put(key.getId(), key);
        saveKey(key);
    }

    // Helpers

    private boolean isDirectoryEmpty(Path dir) throws IOException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            // Any entry counts, including non-JSON files and subdirectories.
            return !stream.iterator().hasNext();
        }
    }
}
