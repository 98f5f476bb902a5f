// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = new EntityType<>(Display.TextDisplay::new, MobCategory.MISC);
    public static final EntityType<Monster> ZOMBIE = Registry.register(BuiltInRegistries.ENTITY_TYPE, "minecraft:zombie", new EntityType<>(Monster::new, MobCategory.MONSTER));
    public static final EntityType<Monster> WITHER = Registry.register(BuiltInRegistries.ENTITY_TYPE, "minecraft:wither", new EntityType<>(Monster::new, MobCategory.MONSTER));

    private final EntityFactory<T> factory;
    private final MobCategory category;

    public EntityType(EntityFactory<T> factory, MobCategory category) {
        this.factory = factory;
        this.category = category;
    }

    public T create(Level level) { return factory.create(this, level); }
    public MobCategory getCategory() { return category; }

    public String getDescriptionId() {
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return id == null ? "entity.unregistered" : "entity." + id.getNamespace() + "." + id.getPath();
    }

    /** The type's name: its id's path, words capitalised. */
    public Component getDescription() {
        var id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        StringBuilder name = new StringBuilder();
        for (String word : (id == null ? "entity" : id.getPath()).split("_")) {
            if (word.isEmpty()) continue;
            if (name.length() > 0) name.append(' ');
            name.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(name.toString());
    }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) { return this; }
        public Builder<T> clientTrackingRange(int chunks) { return this; }

        public EntityType<T> build(String id) { return new EntityType<>(factory, category); }
    }
}
