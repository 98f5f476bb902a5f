// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.scores;

public interface ScoreAccess {
    void set(int score);
}
