// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.core.component;

import net.minecraft.nbt.Tag;
import java.util.function.Function;

/** A kind of item data, with how its value is written to and read from a tag. */
public final class DataComponentType<T> {
    private final String name;
    final Function<T, Tag> encoder;
    final Function<Tag, T> decoder;

    public DataComponentType(String name, Function<T, Tag> encoder, Function<Tag, T> decoder) {
        this.name = name;
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public String name() { return name; }
    public Tag encode(Object value) { @SuppressWarnings("unchecked") T v = (T) value; return encoder.apply(v); }
    public T decode(Tag tag) { return decoder.apply(tag); }

    @Override public String toString() { return name; }
}
