// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft;

public enum ChatFormatting {
    GOLD('6'), GRAY('7'), DARK_GRAY('8'), GREEN('a'), AQUA('b'), RED('c'), YELLOW('e'), BOLD('l');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    @Override
    public String toString() { return "\u00a7" + code; }
}
