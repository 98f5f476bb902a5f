package net.ixvatia.util;

import java.util.Arrays;

import net.ixvatia.IxvaTia;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.NotNull;

/**
 * Item parsing and colorization utilities.
 */
public class ItemStackHelper {

    /**
     * Resolve an item by its resource location string (e.g. "minecraft:diamond").
     * Returns Items.BARRIER as a fallback if the item is not found.
     */
    @NotNull
    public static Item getItem(@NotNull String resourceLocation) {
        // ResourceLocation.parse throws on malformed text; the catch below turns that into the
        // same barrier fallback.
        try {
            ResourceLocation rl = ResourceLocation.parse(resourceLocation);
            // Anything that resolves to air counts as unknown unless the text is exactly
            // "minecraft:air", so a bare "air" falls back to barrier.
            return BuiltInRegistries.ITEM.getOptional(rl)
                    .filter(item -> item != Items.AIR || resourceLocation.equals("minecraft:air"))
                    .orElseGet(() -> {
                        IxvaTia.LOGGER.warn("[IxvaTia] Unknown item: {}, using barrier.", resourceLocation);
                        return Items.BARRIER;
                    });
        } catch (Exception e) {
            IxvaTia.LOGGER.warn("[IxvaTia] Invalid item resource location: {}", resourceLocation);
            return Items.BARRIER;
        }
    }

    /**
     * Parse an item entry into an ItemStack.
     * Supports the "resource_id:count" format, e.g. "minecraft:stone:5" → 5x Stone.
     * SNBT entries (starting with '{') are rejected here and yield ItemStack.EMPTY.
     *
     * @param entry Item entry string (e.g. "minecraft:stone:5" or "minecraft:diamond").
     * @return An ItemStack with the resolved item and count, or ItemStack.EMPTY if the item is unknown.
     */
    @NotNull
    public static ItemStack parseItemEntry(@NotNull String entry) {
        // ── SNBT-serialized item (starts with '{') ──
        if (entry.startsWith("{")) {
            // Without a HolderLookup we can't parse components.
            // Callers that have registries should use parseItemEntry(entry, registries).
            IxvaTia.LOGGER.warn("[IxvaTia] SNBT entry requires registries, use parseItemEntry(entry, registries): {}", entry);
            return ItemStack.EMPTY;
        }

        // ── Plain format: "resource_id:count" ──
        String[] parts = entry.split(":");
        int count = 1;
        String rl;

        // Only three or more colon-separated parts are read as "id:count": "minecraft:stone:5"
        // gives count 5 and id "minecraft:stone". "stone:5" has two parts and is taken whole as an
        // id.
        if (parts.length >= 3) {
            try {
                count = Integer.parseInt(parts[parts.length - 1]);
                rl = String.join(":", Arrays.copyOf(parts, parts.length - 1));
            } catch (NumberFormatException e) {
                // A last part that is not an int, or overflows one, leaves the whole entry as the
                // id.
                rl = entry;
            }
        } else {
            rl = entry;
        }

        Item item = getItem(rl);
        // Barrier is the not-found sentinel, so an entry naming minecraft:barrier itself also
        // yields EMPTY.
        if (item == Items.BARRIER) {
            return ItemStack.EMPTY;
        }
        // Zero or negative counts become 1.
        return new ItemStack(item, Math.max(1, count));
    }

    /**
     * Parse an item entry into an ItemStack, supporting SNBT component
     * serialization when a HolderLookup.Provider is available.
     *
     * @param entry     Item entry string (SNBT or "resource_id:count" format).
     * @param registries The registry lookup provider for component deserialization.
     * @return An ItemStack with the resolved item, components, and count.
     */
    @NotNull
    public static ItemStack parseItemEntry(@NotNull String entry,
                                            @NotNull HolderLookup.Provider registries) {
        // Only a leading '{' selects SNBT; anything else, including SNBT with leading whitespace,
        // goes to the plain parser.
        if (entry.startsWith("{")) {
            return deserializeItemStack(entry, registries);
        }
        return parseItemEntry(entry);
    }

    /**
     * Serialize an ItemStack to a full SNBT string including all data components.
     * This preserves custom components (e.g. CustomModelData, custom_name, enchantments).
     *
     * @param stack       The item stack to serialize.
     * @param registries  The registry lookup provider.
     * @return SNBT string representation of the item.
     */
    @NotNull
    public static String serializeItemStack(@NotNull ItemStack stack,
                                             @NotNull HolderLookup.Provider registries) {
        // save returns a generic Tag; the cast assumes an item stack always saves as a compound.
        CompoundTag tag = (CompoundTag) stack.save(registries);
        return tag.toString();
    }

    /**
     * Deserialize an SNBT string back into an ItemStack, restoring all
     * serialized components.
     *
     * @param snbt        The SNBT string from a previous {@link #serializeItemStack} call.
     * @param registries  The registry lookup provider.
     * @return The restored ItemStack, or ItemStack.EMPTY if parsing fails.
     */
    @NotNull
    public static ItemStack deserializeItemStack(@NotNull String snbt,
                                                  @NotNull HolderLookup.Provider registries) {
        try {
            CompoundTag tag = TagParser.parseTag(snbt);
            // A tag that parses but fails the item codec gives EMPTY without a log line; syntax
            // errors are logged below.
            return ItemStack.parse(registries, tag).orElse(ItemStack.EMPTY);
        } catch (Exception e) {
            IxvaTia.LOGGER.warn("[IxvaTia] Failed to parse SNBT item entry: {}", e.getMessage());
            return ItemStack.EMPTY;
        }
    }

    /**
     * Translate '&' color codes to Minecraft section signs.
     */
    @NotNull
    public static String colorize(@NotNull String text) {
        // Every '&' is converted, including ones meant literally.
        return text.replace("&", "\u00a7");
    }

}
