// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** A display entity: draws nothing. */
public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** A floating text: keeps the text (component JSON) and look it is given through NBT, and saves them back. */
    public static class TextDisplay extends Display {
        private static final String[] KEYS = {"text", "billboard", "background", "shadow", "interpolation_duration", "transformation"};
        private final CompoundTag look = new CompoundTag();

        public TextDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        @Override
        protected void addAdditionalSaveData(CompoundTag tag) { tag.merge(look); }

        @Override
        protected void readAdditionalSaveData(CompoundTag tag) {
            for (String key : KEYS) if (tag.contains(key)) look.put(key, tag.get(key).copy());
        }
    }
}
