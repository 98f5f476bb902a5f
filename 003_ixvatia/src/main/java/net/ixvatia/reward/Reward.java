/*
 * Describes one prize: item entries to hand out, command templates to run, a weight and rarity id,
 * a preview icon for menus and a usage limit. fromJson and toJson convert it to and from a JSON
 * object whose key is the id. grant pays it out to a player in a fixed order: items, then
 * commands, then an optional server-wide announcement. Getters hand out the live lists and setters
 * store the given lists, so changes through either act on this reward directly.
 */
package net.ixvatia.reward;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.ixvatia.util.ItemStackHelper;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;

import org.jetbrains.annotations.NotNull;

/**
 * Reward repraesentiert einen einzelnen Gewinn in einer Kiste.
 * Ein Reward kann mehrere Items und/oder Commands enthalten.
 */
public class Reward {

    private String id;
    private String displayName;
    private double weight;
    private String rarity;

    /** True wenn der Server allen Spielern beim Gewinn diese Nachricht schicken soll. */
    private boolean broadcast;

    /** Items die der Spieler bekommt. */
    private List<String> itemEntries;

    /** Commands die ausgeführt werden. %player% wird durch Spielername ersetzt. */
    private List<String> commands;

    /** Item-ID fuer die GUI-Anzeige (z.B. "minecraft:diamond"). */
    private String previewMaterial;

    /** Zeilen die unter dem Preview-Item in der GUI stehen. */
    private List<String> previewLore;

    /** Nutzungslimit (Spieler / global / Cooldown). UNLIMITED = kein Limit. */
    private RewardLimit limit;

    /**
     * The id is lowercased but the display name keeps the id as given, so new Reward("Gold") has
     * id "gold" and displays "Gold". Every other field starts at its default, with an unlimited
     * limit and empty lists.
     */
    public Reward(@NotNull String id) {
        this.id = id.toLowerCase();
        this.displayName = id;
        this.weight = 10.0;
        this.rarity = "common";
        this.broadcast = false;
        this.itemEntries = new ArrayList<>();
        this.commands = new ArrayList<>();
        this.previewMaterial = "minecraft:chest";
        this.previewLore = new ArrayList<>();
        this.limit = RewardLimit.UNLIMITED;
    }

    // Serialisierung ---------------------------------------------------------

    @NotNull
    public static Reward fromJson(@NotNull String id, @NotNull JsonObject json) {
        Reward r = new Reward(id);
        r.displayName = json.has("displayName") ? json.get("displayName").getAsString() : id;
        r.weight = json.has("weight") ? json.get("weight").getAsDouble() : 10.0;
        r.rarity = json.has("rarity") ? json.get("rarity").getAsString() : "common";
        // This short-circuits to false when the key is absent.
        r.broadcast = json.has("broadcast") && json.get("broadcast").getAsBoolean();
        r.previewMaterial = json.has("previewMaterial") ? json.get("previewMaterial").getAsString() : "minecraft:chest";
        // An absent limit uses the shared RewardLimit.UNLIMITED object rather than a new one.
        r.limit = json.has("limit") ? RewardLimit.fromJson(json.get("limit").getAsJsonObject())
                                    : RewardLimit.UNLIMITED;

        // A key that is missing or not an array is ignored, leaving the list empty. Inside an
        // array, an element that cannot be read as a string makes getAsString throw out of
        // fromJson.
        if (json.has("items") && json.get("items").isJsonArray()) {
            for (JsonElement el : json.get("items").getAsJsonArray()) {
                r.itemEntries.add(el.getAsString());
            }
        }
        if (json.has("commands") && json.get("commands").isJsonArray()) {
            for (JsonElement el : json.get("commands").getAsJsonArray()) {
                r.commands.add(el.getAsString());
            }
        }
        if (json.has("previewLore") && json.get("previewLore").isJsonArray()) {
            for (JsonElement el : json.get("previewLore").getAsJsonArray()) {
                r.previewLore.add(el.getAsString());
            }
        }
        return r;
    }

    @NotNull
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("displayName", displayName);
        json.addProperty("weight", weight);
        json.addProperty("rarity", rarity);
        json.addProperty("broadcast", broadcast);
        json.addProperty("previewMaterial", previewMaterial);
        // The limit is written only when it sets some rule. fromJson mirrors this by treating an
        // absent limit as unlimited, so saving and reloading keeps the same behavior.
        if (!limit.isUnlimited()) {
            json.add("limit", limit.toJson());
        }

        // The three lists are always written, even when empty, and the id is left for the caller
        // to use as the key.
        JsonArray items = new JsonArray();
        itemEntries.forEach(items::add);
        json.add("items", items);

        JsonArray cmds = new JsonArray();
        commands.forEach(cmds::add);
        json.add("commands", cmds);

        JsonArray lore = new JsonArray();
        previewLore.forEach(lore::add);
        json.add("previewLore", lore);

        return json;
    }

    // Belohnen ---------------------------------------------------------------

    /**
     * Gibt alle Items an den Spieler und fuehrt alle Commands aus.
     */
    public void grant(@NotNull ServerPlayer player) {
        MinecraftServer server = player.getServer();
        // Without a server nothing is granted: no items, commands or broadcast.
        if (server == null) return;

        HolderLookup.Provider registries = player.registryAccess();

        for (String entry : itemEntries) {
            // An entry that parses to an empty stack is skipped without any message.
            ItemStack stack = ItemStackHelper.parseItemEntry(entry, registries);
            if (!stack.isEmpty()) {
                // Inventory.add shrinks the stack by whatever fit and returns true if any of it fit.
                // Only the remainder left in the stack is dropped at the player.
                if (!player.getInventory().add(stack) || !stack.isEmpty()) {
                    player.drop(stack, false);
                }
            }
        }

        for (String cmd : commands) {
            // Both spellings of the placeholder are replaced with the player's name, so "give
            // %player% diamond" for player Steve becomes "give Steve diamond".
            String resolved = cmd
                .replace("%player%", player.getGameProfile().getName())
                .replace("%Player%", player.getGameProfile().getName());
            // Commands run from the server's own command source, not the player's, so the player's
            // permissions do not limit them. They run in list order after every item has been
            // handed out.
            server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack(),
                resolved
            );
        }

        if (broadcast && server != null) {
            // The result reads "§6[IxvaTia] §e<name> §7won §f<colored display name>§7!".
            String msg = "§6[IxvaTia] §e" + player.getGameProfile().getName()
                + " §7won §f" + ItemStackHelper.colorize(displayName) + "§7!";
            // Passing false sends the message as chat rather than as an action-bar overlay.
            server.getPlayerList().broadcastSystemMessage(
                Component.literal(msg),
                false
            );
        }
    }

    // GUI-Preview-Item -------------------------------------------------------

    @NotNull
    public ItemStack createPreviewItem() {
        // Each call builds a new one-item stack from previewMaterial, with the display name set as
        // a custom name component.
        ItemStack stack = new ItemStack(ItemStackHelper.getItem(previewMaterial));
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(ItemStackHelper.colorize(displayName)));
        // With no lore lines, the lore component is left unset rather than set to an empty list.
        if (!previewLore.isEmpty()) {
            List<Component> loreList = new ArrayList<>();
            for (String line : previewLore) {
                loreList.add(Component.literal(ItemStackHelper.colorize(line)));
            }
            stack.set(DataComponents.LORE, new ItemLore(loreList));
        }
        return stack;
    }

    // Getters ----------------------------------------------------------------

    @NotNull public String getId() { return id; }
    @NotNull public String getDisplayName() { return displayName; }
    public double getWeight() { return weight; }
    @NotNull public String getRarity() { return rarity; }
    public boolean isBroadcast() { return broadcast; }
    /**
     * Returns the live list, so adding to it changes what grant hands out and what toJson writes.
     */
    @NotNull public List<String> getItems() { return itemEntries; }
    @NotNull public List<String> getCommands() { return commands; }
    @NotNull public String getPreviewMaterial() { return previewMaterial; }
    @NotNull public List<String> getPreviewLore() { return previewLore; }

    // Setters ----------------------------------------------------------------

    public void setWeight(double w) { this.weight = w; }
    public void setDisplayName(String n) { this.displayName = n; }
    public void setRarity(String r) { this.rarity = r; }
    public void setBroadcast(boolean b) { this.broadcast = b; }
    public void setPreviewMaterial(String m) { this.previewMaterial = m; }
    public void setPreviewLore(List<String> l) { this.previewLore = l; }
    /**
     * Stores the given list itself, so a later change to that list shows up in this reward.
     */
    public void setItems(List<String> i) { this.itemEntries = i; }
    public void setCommands(List<String> c) { this.commands = c; }

    /** Nutzungslimit (Spieler / global / Cooldown). */
    @NotNull public RewardLimit getLimit() { return limit; }
    public void setLimit(@NotNull RewardLimit l) { this.limit = l; }
}
