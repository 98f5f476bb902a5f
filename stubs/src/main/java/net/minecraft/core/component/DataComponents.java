// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.core.component;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.food.FoodProperties;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DataComponents {
    public static final Map<String, DataComponentType<?>> BY_NAME = new LinkedHashMap<>();

    /**
     * Only the plain text is kept, so a name's colour and other styling are lost on the way
     * through a tag, while the game's codec keeps the whole text component; LORE below does the
     * same for each line.
     */
    public static final DataComponentType<Component> CUSTOM_NAME = register("minecraft:custom_name",
            c -> StringTag.valueOf(c.getString()), t -> Component.literal(t.getAsString()));
    public static final DataComponentType<ItemLore> LORE = register("minecraft:lore", lore -> {
        ListTag list = new ListTag();
        for (Component line : lore.lines()) list.add(StringTag.valueOf(line.getString()));
        return list;
    }, t -> {
        List<Component> lines = new ArrayList<>();
        for (Tag line : (ListTag) t) lines.add(Component.literal(line.getAsString()));
        return new ItemLore(lines);
    });
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("minecraft:custom_data",
            CustomData::copyTag, t -> CustomData.of((CompoundTag) t));
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("minecraft:block_entity_data",
            CustomData::copyTag, t -> CustomData.of((CompoundTag) t));

    /**
     * Only nutrition and saturation are written and read, so other parts of the game's food
     * component, such as whether it can always be eaten, do not survive a round trip.
     */
    public static final DataComponentType<FoodProperties> FOOD = register("minecraft:food", f -> {
        CompoundTag tag = new CompoundTag();
        tag.putInt("nutrition", f.nutrition());
        tag.putFloat("saturation", f.saturation());
        return tag;
    }, t -> new FoodProperties(((CompoundTag) t).getInt("nutrition"), ((CompoundTag) t).getFloat("saturation")));
    /** Enchantment id → level. */
    public static final DataComponentType<Map<String, Integer>> ENCHANTMENTS = register("minecraft:enchantments", levels -> {
        CompoundTag tag = new CompoundTag();
        levels.forEach(tag::putInt);
        return tag;
    }, t -> {
        Map<String, Integer> levels = new LinkedHashMap<>();
        for (String id : ((CompoundTag) t).getAllKeys()) levels.put(id, ((CompoundTag) t).getInt(id));
        return levels;
    });

    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("minecraft:custom_model_data",
            c -> intTag(c.value()), t -> new CustomModelData(((NumericTag) t).getAsNumber().intValue()));
    public static final DataComponentType<Fireworks> FIREWORKS = register("minecraft:fireworks", f -> {
        CompoundTag tag = new CompoundTag();
        tag.putInt("flight_duration", f.flightDuration());
        ListTag explosions = new ListTag();
        for (FireworkExplosion e : f.explosions()) {
            CompoundTag explosion = new CompoundTag();
            explosion.putString("shape", e.shape().name().toLowerCase());
            explosion.put("colors", new IntArrayTag(e.colors().toIntArray()));
            explosion.put("fade_colors", new IntArrayTag(e.fadeColors().toIntArray()));
            explosion.putBoolean("has_trail", e.hasTrail());
            explosion.putBoolean("has_twinkle", e.hasTwinkle());
            explosions.add(explosion);
        }
        tag.put("explosions", explosions);
        return tag;
    }, t -> {
        CompoundTag tag = (CompoundTag) t;
        List<FireworkExplosion> explosions = new ArrayList<>();
        for (Tag e : tag.getList("explosions", Tag.TAG_COMPOUND)) {
            CompoundTag explosion = (CompoundTag) e;
            explosions.add(new FireworkExplosion(FireworkExplosion.Shape.valueOf(explosion.getString("shape").toUpperCase()),
                    IntArrayList.wrap(((IntArrayTag) explosion.get("colors")).getAsIntArray()),
                    IntArrayList.wrap(((IntArrayTag) explosion.get("fade_colors")).getAsIntArray()),
                    explosion.getBoolean("has_trail"), explosion.getBoolean("has_twinkle")));
        }
        return new Fireworks(tag.getInt("flight_duration"), explosions);
    });

    private static Tag intTag(int value) {
        CompoundTag holder = new CompoundTag();
        holder.putInt("v", value);
        return holder.get("v");
    }

    static <T> DataComponentType<T> register(String name, java.util.function.Function<T, Tag> encoder, java.util.function.Function<Tag, T> decoder) {
        DataComponentType<T> type = new DataComponentType<>(name, encoder, decoder);
        BY_NAME.put(name, type);
        return type;
    }
}
