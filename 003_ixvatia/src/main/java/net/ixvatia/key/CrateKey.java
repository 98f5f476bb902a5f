/*
 * Describes one crate key, with its id, display settings and virtual flag, read from and written
 * to a JSON object, and turns it into a physical item stack. createItem stamps the id into the
 * stack's custom data under NBT_KEY_ID, and matches and getKeyId read it back. An item is
 * therefore recognised by that tag, not by its material, name or lore.
 */
package net.ixvatia.key;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.ixvatia.util.ItemStackHelper;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.ItemLore;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CrateKey {

    /**
     * If this tag name changes, items already made under the old name are no longer recognised by
     * matches or getKeyId.
     */
    public static final String NBT_KEY_ID = "ecrates_key_id";

    private final String id;
    private String displayName;
    private boolean virtual;
    private String material;
    private List<String> lore;
    private int customModelData;

    public CrateKey(@NotNull String id) {
        // The id is lowercased, so matches compares against the lowercase form, while the default
        // display name keeps the case as given.
        this.id              = id.toLowerCase();
        this.displayName     = id;
        this.virtual         = false;
        this.material        = "minecraft:tripwire_hook";
        this.lore            = new ArrayList<>();
        this.customModelData = 0;
    }

    @NotNull
    public static CrateKey fromJson(@NotNull String id, @NotNull JsonObject json) {
        CrateKey key = new CrateKey(id);
        // Each missing field falls back to the constructor default. A "lore" value that is not an
        // array is ignored, and the lore stays empty.
        key.displayName     = json.has("displayName") ? json.get("displayName").getAsString() : id;
        key.virtual         = json.has("virtual") && json.get("virtual").getAsBoolean();
        key.material        = json.has("material") ? json.get("material").getAsString() : "minecraft:tripwire_hook";
        key.customModelData = json.has("customModelData") ? json.get("customModelData").getAsInt() : 0;

        if (json.has("lore") && json.get("lore").isJsonArray()) {
            for (JsonElement el : json.get("lore").getAsJsonArray()) {
                key.lore.add(el.getAsString());
            }
        }
        return key;
    }

    @NotNull
    public JsonObject toJson() {
        // The id is not written; fromJson takes it as a separate argument, so it must be kept next
        // to the object, such as in its file name.
        JsonObject json = new JsonObject();
        json.addProperty("displayName", displayName);
        json.addProperty("virtual", virtual);
        json.addProperty("material", material);
        json.addProperty("customModelData", customModelData);
        JsonArray loreArr = new JsonArray();
        lore.forEach(loreArr::add);
        json.add("lore", loreArr);
        return json;
    }

    /**
     * Creates the physical item for this key.
     * Uses CustomData (NBT tag) to embed the key id.
     */
    @NotNull
    public ItemStack createItem() {
        Item item = ItemStackHelper.getItem(material);
        ItemStack stack = new ItemStack(item, 1);

        stack.set(DataComponents.CUSTOM_NAME,
                Component.literal(ItemStackHelper.colorize(displayName)));

        if (!lore.isEmpty()) {
            List<Component> loreComponents = new ArrayList<>();
            for (String line : lore) {
                loreComponents.add(Component.literal(ItemStackHelper.colorize(line)));
            }
            stack.set(DataComponents.LORE, new ItemLore(loreComponents));
        }

        // A value of 0 means no custom model data component is set.
        if (customModelData != 0) {
            stack.set(DataComponents.CUSTOM_MODEL_DATA,
                    new CustomModelData(customModelData));
        }

        // Embed key id in custom data
        CompoundTag tag = new CompoundTag();
        tag.putString(NBT_KEY_ID, this.id);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));

        return stack;
    }

    /** Returns true if the given item stack is this key. */
    public boolean matches(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return false;
        CompoundTag tag = data.copyTag();
        // Example: an item tagged "wooden_key" matches a key built as "Wooden_Key" because the
        // constructor lowercased the id, but an item tagged "Wooden_Key" would not match.
        return tag.contains(NBT_KEY_ID) && tag.getString(NBT_KEY_ID).equals(this.id);
    }

    /** Returns the key id embedded in an item, or null if it is not a crate key. */
    @Nullable
    public static String getKeyId(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return null;
        CompoundTag tag = data.copyTag();
        // The stored string is returned as it is, without lowercasing.
        return tag.contains(NBT_KEY_ID) ? tag.getString(NBT_KEY_ID) : null;
    }

    @NotNull public String getId()           { return id; }
    @NotNull public String getDisplayName()  { return displayName; }
    public boolean isVirtual()               { return virtual; }
    @NotNull public String getMaterial()     { return material; }
    /**
     * Returns the live list, so changes made by callers alter this key's lore and what toJson and
     * createItem produce.
     */
    @NotNull public List<String> getLore()   { return lore; }
    public int getCustomModelData()          { return customModelData; }

    public void setDisplayName(@NotNull String n)     { this.displayName = n; }
    public void setVirtual(boolean v)                  { this.virtual = v; }
    public void setMaterial(@NotNull String m)         { this.material = m; }
    /**
     * Stores the given list itself, not a copy.
     */
    public void setLore(@NotNull List<String> lore)    { this.lore = lore; }
}
