// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.core.component;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DataComponents {
    public static final Map<String, DataComponentType<?>> BY_NAME = new LinkedHashMap<>();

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

    static <T> DataComponentType<T> register(String name, java.util.function.Function<T, Tag> encoder, java.util.function.Function<Tag, T> decoder) {
        DataComponentType<T> type = new DataComponentType<>(name, encoder, decoder);
        BY_NAME.put(name, type);
        return type;
    }
}
