// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.bossevents.CustomBossEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/** The server: its levels (the overworld first), players, commands and run folder. */
public class MinecraftServer {
    private final Path serverDirectory;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final CustomBossEvents customBossEvents = new CustomBossEvents();
    private int tickCount;

    public MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
    }

    /** Creates a level; its saved data lives where vanilla keeps it (world/data, or world/dimensions/<ns>/<path>/data). */
    public ServerLevel createLevel(ResourceKey<Level> key) {
        Path folder = key.equals(Level.OVERWORLD) ? getWorldPath(LevelResource.ROOT).resolve("data")
                : getWorldPath(LevelResource.ROOT).resolve("dimensions").resolve(key.location().getNamespace()).resolve(key.location().getPath()).resolve("data");
        ServerLevel level = new ServerLevel(this, key, folder);
        levels.put(key, level);
        return level;
    }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public java.util.Set<ResourceKey<Level>> levelKeys() { return levels.keySet(); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public ServerScoreboard getScoreboard() { return scoreboard; }
    public CustomBossEvents getCustomBossEvents() { return customBossEvents; }
    public RegistryAccess.Frozen registryAccess() { return RegistryAccess.EMPTY; }
    public Path getServerDirectory() { return serverDirectory; }
    public Path getWorldPath(LevelResource resource) { return serverDirectory.resolve("world").resolve(resource.getId()).normalize(); }
    public int getTickCount() { return tickCount; }

    /** The console's command source: permission level 4, output printed as "[Server] <text>". */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(null, 4, this, null);
    }

    public void sendSystemMessage(Component message) {
        standin.Console.print("Server", message.getString());
    }

    /** Runs the task at once: every caller is on the server thread already. */
    public void execute(Runnable task) { task.run(); }

    /** One tick: the tick events around the levels' entities and the players. */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        for (ServerLevel level : levels.values()) level.tick();
        for (ServerPlayer player : new java.util.ArrayList<>(playerList.getPlayers())) player.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Writes every level's saved data. */
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.getDataStorage().save();
    }
}
