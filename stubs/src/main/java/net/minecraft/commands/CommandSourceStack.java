// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import java.util.function.Supplier;

/** Who runs a command: a player or the console, with its permission level and where its replies go. */
public class CommandSourceStack {
    private final Entity entity;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final ServerPlayer output;
    private final boolean silent;

    public CommandSourceStack(Entity entity, int permissionLevel, MinecraftServer server, ServerPlayer output) {
        this(entity, permissionLevel, server, output, false);
    }

    private CommandSourceStack(Entity entity, int permissionLevel, MinecraftServer server, ServerPlayer output, boolean silent) {
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.output = output;
        this.silent = silent;
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(entity, permissionLevel, server, output, true);
    }

    public boolean hasPermission(int level) { return permissionLevel >= level; }
    public Entity getEntity() { return entity; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }
    public MinecraftServer getServer() { return server; }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /**
     * The broadcastToAdmins flag is ignored here, while Minecraft can also relay the message to
     * operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) sendSystemMessage(message.get());
    }

    /**
     * The message is sent unstyled in this stub, whereas Minecraft colours failure messages red.
     */
    public void sendFailure(Component message) {
        if (!silent) sendSystemMessage(message);
    }

    public void sendSystemMessage(Component message) {
        if (output != null) output.sendSystemMessage(message);
        else server.sendSystemMessage(message);
    }
}
