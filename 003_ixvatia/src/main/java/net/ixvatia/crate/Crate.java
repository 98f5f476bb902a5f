/*
 * Holds one crate's definition and converts it to and from JSON; fromJson takes the id separately
 * and toJson writes everything except the id. Besides display data, it keeps milestones sorted by
 * opening count, a set of linked block positions encoded as strings by encodePos, and rewards
 * keyed by reward id in insertion order. createItem stamps the crate id into an item's custom
 * data, and matchesItem and getCrateIdFromItem read it back to recognise the item. rollReward
 * leaves the weighted draw to WeightedRandom, and getMilestoneForOpenings decides which milestone
 * an opening reaches.
 */
package net.ixvatia.crate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.ixvatia.reward.Reward;
import net.ixvatia.reward.WeightedRandom;
import net.ixvatia.util.ItemStackHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemLore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Crate {

    /**
     * Custom data key that createItem writes and matchesItem and getCrateIdFromItem read; changing
     * it stops existing crate items from being recognised.
     */
    public static final String NBT_CRATE_ID = "ecrates_crate_id";

    private final String id;
    private String displayName;
    private String material;
    private List<String> lore;
    private int customModelData;
    private String keyId;

    /**
     * fromJson and addMilestone keep this sorted by ascending opening count, and
     * getMilestoneForOpenings relies on that order.
     */
    private final List<Milestone> milestones = new ArrayList<>();

    /**
     * Stored as a plain string; CrateEffect.of maps it to a type and falls back to NONE for names
     * it does not know.
     */
    private String effectType = "NONE";
    private boolean rainbowName = false;
    private String nameColor = "";

    /**
     * Each entry has the form dimension:x:y:z, such as minecraft:overworld:10:64:-5. A HashSet
     * keeps no order, so saved JSON lists the entries in arbitrary order.
     */
    private final Set<String> linkedPositions = new HashSet<>();
    /**
     * Rewards stay in insertion order for display and saving. Putting a reward whose id already
     * exists replaces it in its original slot.
     */
    private final LinkedHashMap<String, Reward> rewards = new LinkedHashMap<>();

    public Crate(@NotNull String id) {
        // The id is lowercased so item tags and lookups match it in one case, while the display
        // name keeps the id as given until it is replaced.
        this.id = id.toLowerCase();
        this.displayName = id;
        this.material = "minecraft:chest";
        this.lore = new ArrayList<>();
        this.customModelData = 0;
        this.keyId = "";
    }

    @NotNull
    public static Crate fromJson(@NotNull String id, @NotNull JsonObject json) {
        // Missing fields fall back to the constructor's defaults. Lore, milestones, positions and
        // rewards are read only when present with the expected JSON container type, and are
        // otherwise left empty.
        Crate c = new Crate(id);
        c.displayName = json.has("displayName") ? json.get("displayName").getAsString() : id;
        c.material = json.has("material") ? json.get("material").getAsString() : "minecraft:chest";
        c.customModelData = json.has("customModelData") ? json.get("customModelData").getAsInt() : 0;
        c.keyId = json.has("keyId") ? json.get("keyId").getAsString() : "";

        if (json.has("lore") && json.get("lore").isJsonArray()) {
            List<String> lines = new ArrayList<>();
            for (JsonElement el : json.get("lore").getAsJsonArray()) {
                lines.add(el.getAsString());
            }
            c.lore = lines;
        }

        c.effectType = json.has("effectType") ? json.get("effectType").getAsString() : "NONE";
        c.rainbowName = json.has("rainbowName") ? json.get("rainbowName").getAsBoolean() : false;
        c.nameColor = json.has("nameColor") ? json.get("nameColor").getAsString() : "";

        if (json.has("milestones") && json.get("milestones").isJsonArray()) {
            for (JsonElement el : json.get("milestones").getAsJsonArray()) {
                c.milestones.add(Milestone.fromJson(el.getAsJsonObject()));
            }
            // Sorting here lets a file list milestones in any order.
            c.milestones.sort(Comparator.comparingInt(Milestone::getOpenings));
        }

        if (json.has("linkedPositions") && json.get("linkedPositions").isJsonArray()) {
            for (JsonElement el : json.get("linkedPositions").getAsJsonArray()) {
                c.linkedPositions.add(el.getAsString());
            }
        }

        if (json.has("rewards") && json.get("rewards").isJsonObject()) {
            JsonObject rewardsObj = json.get("rewards").getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : rewardsObj.entrySet()) {
                Reward reward = Reward.fromJson(entry.getKey(), entry.getValue().getAsJsonObject());
                // Rewards are keyed by the id the parsed reward reports, so two entries that
                // resolve to the same id keep only the later one.
                c.rewards.put(reward.getId(), reward);
            }
        }

        return c;
    }

    @NotNull
    public JsonObject toJson() {
        // The crate id is not written here, so whoever saves this object must store it under the
        // id that fromJson will later receive.
        JsonObject json = new JsonObject();
        json.addProperty("displayName", displayName);
        json.addProperty("material", material);
        json.addProperty("customModelData", customModelData);
        json.addProperty("keyId", keyId);

        JsonArray loreArr = new JsonArray();
        lore.forEach(loreArr::add);
        json.add("lore", loreArr);

        json.addProperty("effectType", effectType);
        json.addProperty("rainbowName", rainbowName);
        json.addProperty("nameColor", nameColor);

        JsonArray msArr = new JsonArray();
        milestones.forEach(m -> msArr.add(m.toJson()));
        json.add("milestones", msArr);

        JsonArray posArr = new JsonArray();
        linkedPositions.forEach(posArr::add);
        json.add("linkedPositions", posArr);

        JsonObject rewardsObj = new JsonObject();
        rewards.forEach((rid, reward) -> rewardsObj.add(rid, reward.toJson()));
        json.add("rewards", rewardsObj);

        return json;
    }

    @NotNull
    public ItemStack createItem() {
        // The material name is resolved through ItemStackHelper.getItem, and the name and each
        // lore line pass through ItemStackHelper.colorize before becoming literal components.
        ItemStack stack = new ItemStack(ItemStackHelper.getItem(material));

        stack.set(DataComponents.CUSTOM_NAME, Component.literal(ItemStackHelper.colorize(displayName)));

        if (!lore.isEmpty()) {
            List<Component> loreComponents = new ArrayList<>();
            for (String line : lore) {
                loreComponents.add(Component.literal(ItemStackHelper.colorize(line)));
            }
            stack.set(DataComponents.LORE, new ItemLore(loreComponents));
        }

        // Zero means no custom model data, so a crate set to 0 leaves the component unset.
        if (customModelData != 0) {
            stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(customModelData));
        }

        // The lowercased crate id is the only thing matchesItem checks, so renaming the item or
        // changing its lore does not stop it from being recognised.
        CompoundTag customTag = new CompoundTag();
        customTag.putString(NBT_CRATE_ID, this.id);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(customTag));

        return stack;
    }

    public boolean matchesItem(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) return false;
        // copyTag returns a copy of the stored tag, so reading it leaves the stack unchanged.
        CompoundTag tag = customData.copyTag();
        return tag.contains(NBT_CRATE_ID) && tag.getString(NBT_CRATE_ID).equals(this.id);
    }

    @Nullable
    public static String getCrateIdFromItem(@Nullable ItemStack stack) {
        // Returns the id exactly as stored, or null for empty stacks and stacks without the tag.
        // CrateListener passes this value to CrateManager.getCrate.
        if (stack == null || stack.isEmpty()) return null;
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData == null) return null;
        CompoundTag tag = customData.copyTag();
        return tag.contains(NBT_CRATE_ID) ? tag.getString(NBT_CRATE_ID) : null;
    }

    /** Splits a position key at the colons before x, y and z, so the namespaced dimension stays whole. */
    public static final String POS_SPLIT = ":(?=[-\\d:]+$)";

    @NotNull
    public static String encodePos(@NotNull String dimension, @NotNull BlockPos pos) {
        // Example: minecraft:overworld at (10, 64, -5) gives minecraft:overworld:10:64:-5, which
        // POS_SPLIT breaks back into the dimension and three coordinates.
        return dimension + ":" + pos.getX() + ":" + pos.getY() + ":" + pos.getZ();
    }

    public void linkPosition(@NotNull String dimension, @NotNull BlockPos pos) {
        // Positions live in a set, so linking the same position twice adds nothing and unlinking
        // an absent one does nothing.
        linkedPositions.add(encodePos(dimension, pos));
    }

    public void unlinkPosition(@NotNull String dimension, @NotNull BlockPos pos) {
        linkedPositions.remove(encodePos(dimension, pos));
    }

    public boolean isLinked(@NotNull String dimension, @NotNull BlockPos pos) {
        return linkedPositions.contains(encodePos(dimension, pos));
    }

    @Nullable
    public Reward rollReward() {
        // WeightedRandom.pick makes the draw over all rewards; the result is nullable, so callers
        // must handle getting no reward.
        return WeightedRandom.pick(rewards.values());
    }

    @Nullable
    public Milestone getMilestoneForOpenings(int milestoneIndex, int totalOpenings) {
        if (milestones.isEmpty()) return null;

        if (milestoneIndex >= milestones.size()) {
            Milestone last = milestones.get(milestones.size() - 1);
            if (!last.isRepeatable()) return null;
            int base = last.getOpenings();
            int idx = milestoneIndex - (milestones.size() - 1);
            int threshold = base + idx * base;
            return totalOpenings + 1 >= threshold ? last : null;
        }

        Milestone m = milestones.get(milestoneIndex);
        return totalOpenings + 1 >= m.getOpenings() ? m : null;
    }

    public void addMilestone(@NotNull Milestone milestone) {
        milestones.add(milestone);
        // Re-sorting after each add keeps indices ordered by threshold, so adding a milestone can
        // shift the index of every milestone after it.
        milestones.sort(Comparator.comparingInt(Milestone::getOpenings));
    }

    public void removeMilestone(int index) {
        // Indices out of range are ignored instead of throwing.
        if (index >= 0 && index < milestones.size()) {
            milestones.remove(index);
        }
    }

    @NotNull
    public List<Milestone> getMilestones() {
        // Read-only view. Milestones change only through addMilestone and removeMilestone, which
        // keeps the sort order.
        return Collections.unmodifiableList(milestones);
    }

    @NotNull
    public String getEffectType() {
        return effectType;
    }

    public void setEffectType(@NotNull String type) {
        this.effectType = type;
    }

    public boolean isRainbowName() {
        return rainbowName;
    }

    public void setRainbowName(boolean rainbow) {
        this.rainbowName = rainbow;
    }

    @NotNull
    public String getNameColor() {
        return nameColor;
    }

    public void setNameColor(@NotNull String color) {
        this.nameColor = color;
    }

    public void addReward(@NotNull Reward reward) {
        rewards.put(reward.getId(), reward);
    }

    public void removeReward(@NotNull String rewardId) {
        rewards.remove(rewardId);
    }

    @Nullable
    public Reward getReward(@NotNull String rewardId) {
        return rewards.get(rewardId);
    }

    @NotNull
    public Collection<Reward> getRewards() {
        // Read-only view in insertion order, backed by the map, so rewards added later show
        // through.
        return Collections.unmodifiableCollection(rewards.values());
    }

    @NotNull
    public String getId() {
        return id;
    }

    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    @NotNull
    public String getMaterial() {
        return material;
    }

    @NotNull
    public List<String> getLore() {
        // Returns the stored list itself rather than a copy, so a caller's edits change this
        // crate's lore; setLore likewise keeps the list it is given.
        return lore;
    }

    public int getCustomModelData() {
        return customModelData;
    }

    @NotNull
    public String getKeyId() {
        return keyId;
    }

    public boolean requiresKey() {
        // The default empty key id means the crate opens without a key.
        return !keyId.isEmpty();
    }

    @NotNull
    public Set<String> getLinkedPositions() {
        // Read-only view of the encoded position strings; links change only through linkPosition
        // and unlinkPosition.
        return Collections.unmodifiableSet(linkedPositions);
    }

    public void setDisplayName(@NotNull String name) {
        this.displayName = name;
    }

    public void setMaterial(@NotNull String material) {
        this.material = material;
    }

    public void setLore(@NotNull List<String> lines) {
        this.lore = lines;
    }

    public void setKeyId(@NotNull String key) {
        this.keyId = key;
    }

    public void setCustomModelData(int data) {
        this.customModelData = data;
    }
}
