// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;

/** Reads SNBT text, as CompoundTag.toString() writes it. */
public class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        Tag tag = parser.readValue();
        parser.skipSpaces();
        if (!(tag instanceof CompoundTag compound) || parser.pos != text.length()) throw parser.error("Expected a compound tag");
        return compound;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + pos + ": " + text);
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private void expect(char c) throws CommandSyntaxException {
        skipSpaces();
        if (pos >= text.length() || text.charAt(pos) != c) throw error("Expected '" + c + "'");
        pos++;
    }

    private boolean peek(char c) {
        skipSpaces();
        return pos < text.length() && text.charAt(pos) == c;
    }

    private Tag readValue() throws CommandSyntaxException {
        skipSpaces();
        if (pos >= text.length()) throw error("Expected value");
        char c = text.charAt(pos);
        if (c == '{') return readCompound();
        if (c == '[') return readList();
        if (c == '"' || c == '\'') return StringTag.valueOf(readQuoted());
        // An empty unquoted value, as in {a:}, becomes an empty string tag here, where the game's
        // parser gives an "Expected value" error.
        return typed(readUnquoted());
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        while (!peek('}')) {
            String key = peek('"') || peek('\'') ? readQuoted() : readUnquoted();
            if (key.isEmpty()) throw error("Expected key");
            expect(':');
            tag.put(key, readValue());
            if (!peek(',')) break;
            pos++;
        }
        expect('}');
        return tag;
    }

    private Tag readList() throws CommandSyntaxException {
        expect('[');
        // Only the I; int-array prefix is read, so [B;1b] fails with "Expected ']'", while the
        // game's parser also reads byte and long arrays.
        if (text.startsWith("I;", pos)) {
            pos += 2;
            List<Integer> values = new ArrayList<>();
            while (!peek(']')) {
                values.add(Integer.parseInt(readUnquoted()));
                if (!peek(',')) break;
                pos++;
            }
            expect(']');
            return new IntArrayTag(values.stream().mapToInt(Integer::intValue).toArray());
        }
        ListTag list = new ListTag();
        while (!peek(']')) {
            list.add(readValue());
            if (!peek(',')) break;
            pos++;
        }
        expect(']');
        return list;
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = text.charAt(pos++);
        StringBuilder out = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            // Any character after a backslash is kept as is, so \n reads as n; the game accepts
            // only the quote or backslash there.
            if (c == '\\' && pos < text.length()) out.append(text.charAt(pos++));
            else if (c == quote) return out.toString();
            else out.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private String readUnquoted() {
        skipSpaces();
        int start = pos;
        while (pos < text.length() && "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_-.+".indexOf(text.charAt(pos)) >= 0) pos++;
        return text.substring(start, pos);
    }

    private static Tag typed(String s) {
        try {
            if (s.matches("[-+]?\\d+[bB]")) return new NumericTag(Tag.TAG_BYTE, Byte.parseByte(s.substring(0, s.length() - 1)));
            if (s.matches("[-+]?\\d+[sS]")) return new NumericTag(Tag.TAG_SHORT, Short.parseShort(s.substring(0, s.length() - 1)));
            if (s.matches("[-+]?\\d+[lL]")) return new NumericTag(Tag.TAG_LONG, Long.parseLong(s.substring(0, s.length() - 1)));
            if (s.matches("[-+]?\\d+")) return new NumericTag(Tag.TAG_INT, Integer.parseInt(s));
            if (s.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)[fF]")) return new NumericTag(Tag.TAG_FLOAT, Float.parseFloat(s.substring(0, s.length() - 1)));
            if (s.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)[dD]?")) return new NumericTag(Tag.TAG_DOUBLE, Double.parseDouble(s.replaceAll("[dD]$", "")));
        } catch (NumberFormatException ignored) {
            // out of range: kept as text
        }
        if (s.equals("true") || s.equals("false")) return new NumericTag(Tag.TAG_BYTE, (byte) (s.equals("true") ? 1 : 0));
        return StringTag.valueOf(s);
    }
}
