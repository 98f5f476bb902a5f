// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.Registry;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = new EntityType<>(Display.TextDisplay::new);
    public static final EntityType<Monster> ZOMBIE = Registry.register(BuiltInRegistries.ENTITY_TYPE, "minecraft:zombie", new EntityType<>(Monster::new));
    public static final EntityType<Monster> WITHER = Registry.register(BuiltInRegistries.ENTITY_TYPE, "minecraft:wither", new EntityType<>(Monster::new));

    private final EntityFactory<T> factory;

    public EntityType(EntityFactory<T> factory) {
        this.factory = factory;
    }

    public T create(Level level) { return factory.create(this, level); }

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

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        /**
         * Both sizing and tracking range are ignored in this stub, so every type gets the fixed
         * box from Entity. Minecraft's builder keeps them.
         */
        public Builder<T> sized(float width, float height) { return this; }
        public Builder<T> clientTrackingRange(int chunks) { return this; }

        public EntityType<T> build(String id) { return new EntityType<>(factory); }
    }
}
