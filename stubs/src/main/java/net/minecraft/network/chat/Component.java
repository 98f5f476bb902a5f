// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import java.util.ArrayList;
import java.util.List;

/** Text with its appended siblings; getString() gives the plain text (with any § codes written in it). */
public class Component {
    private final String text;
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

    /** Styles are not kept: only the text is ever read. */
    public Component withStyle(ChatFormatting... formats) { return this; }

    public Component setStyle(Style style) { return this; }

    public String getString() {
        StringBuilder out = new StringBuilder(text);
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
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
