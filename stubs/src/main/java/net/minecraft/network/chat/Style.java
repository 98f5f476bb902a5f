// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;
import java.util.EnumSet;
import java.util.Set;

public final class Style {
    public static final Style EMPTY = new Style(EnumSet.noneOf(ChatFormatting.class), null);

    private final Set<ChatFormatting> formats;
    private final Boolean italic;

    private Style(Set<ChatFormatting> formats, Boolean italic) {
        this.formats = formats;
        this.italic = italic;
    }

    public Style withItalic(Boolean italic) { return new Style(formats, italic); }

    public Style applyFormats(ChatFormatting... add) {
        Set<ChatFormatting> next = EnumSet.noneOf(ChatFormatting.class);
        next.addAll(formats);
        for (ChatFormatting f : add) next.add(f);
        return new Style(next, italic);
    }

    public Set<ChatFormatting> getFormats() { return formats; }
    public Boolean isItalic() { return italic; }
}
