// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import java.util.ArrayList;
import java.util.List;

/** Text with its style and appended siblings; getString() gives the plain text (with any § codes written in it). */
public class Component {
    private final String text;
    private Style style = Style.EMPTY;
    private final List<Component> siblings = new ArrayList<>();

    protected Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) { return new Component(text); }
    public static Component empty() { return new Component(""); }

    public Component append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public Component append(String text) { return append(literal(text)); }

    public Component withStyle(ChatFormatting... formats) {
        style = style.applyFormats(formats);
        return this;
    }

    public Component setStyle(Style style) {
        this.style = style;
        return this;
    }

    public Style getStyle() { return style; }
    public List<Component> getSiblings() { return siblings; }

    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    public Component copy() {
        Component copy = new Component(text).setStyle(style);
        for (Component sibling : siblings) copy.append(sibling.copy());
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Component c && c.getString().equals(getString());
    }

    @Override
    public int hashCode() { return getString().hashCode(); }

    @Override
    public String toString() { return getString(); }

    public static class Serializer {
        public static String toJson(Component component, HolderLookup.Provider registries) {
            return toJsonObject(component).toString();
        }

        private static JsonObject toJsonObject(Component component) {
            JsonObject json = new JsonObject();
            json.addProperty("text", component.text);
            if (!component.siblings.isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.siblings) extra.add(toJsonObject(sibling));
                json.add("extra", extra);
            }
            return json;
        }
    }
}
