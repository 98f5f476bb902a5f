// Stand-in for Brigadier, written for this project: a small working command dispatcher.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    public static boolean isAllowedInUnquotedString(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    public String readUnquotedString() {
        int start = cursor;
        while (canRead() && isAllowedInUnquotedString(peek())) cursor++;
        return string.substring(start, cursor);
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char quote = peek();
        if (quote != '"' && quote != '\'') return readUnquotedString();
        skip();
        StringBuilder out = new StringBuilder();
        boolean escaped = false;
        while (canRead()) {
            char c = string.charAt(cursor++);
            // Any character after a backslash is kept as it is here. Brigadier only accepts an
            // escaped quote or backslash and throws on any other escape.
            if (escaped) { out.append(c); escaped = false; }
            else if (c == '\\') escaped = true;
            else if (c == quote) return out.toString();
            else out.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }

    private String readNumber() {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '-' || peek() == '.')) cursor++;
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        String number = readNumber();
        if (number.isEmpty()) throw new CommandSyntaxException("Expected integer");
        try { return Integer.parseInt(number); }
        catch (NumberFormatException e) { throw new CommandSyntaxException("Invalid integer '" + number + "'"); }
    }

    public long readLong() throws CommandSyntaxException {
        String number = readNumber();
        if (number.isEmpty()) throw new CommandSyntaxException("Expected long");
        try { return Long.parseLong(number); }
        catch (NumberFormatException e) { throw new CommandSyntaxException("Invalid long '" + number + "'"); }
    }
}
