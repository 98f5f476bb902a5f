// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import java.util.OptionalInt;
import java.util.Set;

/** A connected player; what it is sent is printed on the console as "[<name>] <text>". */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    private int permissionLevel;
    private int containerCounter;
    /** The title of the open menu (what the client would show). */
    public Component containerTitle = Component.empty();
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public MinecraftServer getServer() { return server; }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    @Override public boolean hasPermissions(int level) { return permissionLevel >= level; }
    /** Creative mode, set by the host's console lines "creative" and "survival". */
    public boolean creative;
    @Override public boolean isCreative() { return creative; }
    /** Would send the abilities to the client: nothing to do. */
    public void onUpdateAbilities() { }

    @Override
    public void tick() {
        super.tick();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }

    @Override
    public void sendSystemMessage(Component message) {
        standin.Console.print(getGameProfile().getName(), message.getString());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, permissionLevel, server, this);
    }

    /** Moves the player, into another level if need be. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            level().removeEntity(this);
            level.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }

    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative, float yRot, float xRot) {
        teleportTo(level, x, y, z, yRot, xRot);
        return true;
    }

    public BlockPos getRespawnPosition() { return respawnPosition; }
    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public float getRespawnAngle() { return respawnAngle; }

    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        respawnDimension = pos == null ? Level.OVERWORLD : dimension;
        respawnPosition = pos;
        respawnAngle = angle;
    }

    /** The respawn point is saved with the player, so it still holds at the next login. */
    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (respawnPosition == null) return;
        tag.putString("RespawnDimension", respawnDimension.location().toString());
        tag.putInt("RespawnX", respawnPosition.getX());
        tag.putInt("RespawnY", respawnPosition.getY());
        tag.putInt("RespawnZ", respawnPosition.getZ());
        tag.putFloat("RespawnAngle", respawnAngle);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("RespawnDimension")) setRespawnPosition(ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                net.minecraft.resources.ResourceLocation.parse(tag.getString("RespawnDimension"))),
                new BlockPos(tag.getInt("RespawnX"), tag.getInt("RespawnY"), tag.getInt("RespawnZ")), tag.getFloat("RespawnAngle"), false, false);
    }

    public OptionalInt openMenu(MenuProvider provider) { return openMenu(provider, buffer -> { }); }

    /**
     * Closes the open menu, builds the provider's menu and makes it the open one; the integrated client then builds
     * its copy from the extra data written here and opens the screen registered for the menu's type.
     */
    public OptionalInt openMenu(MenuProvider provider, java.util.function.Consumer<net.minecraft.network.RegistryFriendlyByteBuf> extraData) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        containerTitle = provider.getDisplayName();
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        net.minecraft.network.RegistryFriendlyByteBuf buffer = new net.minecraft.network.RegistryFriendlyByteBuf();
        extraData.accept(buffer);
        net.minecraft.client.gui.screens.MenuScreens.opened(this, menu, containerTitle, buffer);
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        AbstractContainerMenu closing = containerMenu;
        closing.removed(this);
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, closing));
        net.minecraft.client.gui.screens.MenuScreens.closed(this, closing);
        super.closeContainer();
        containerTitle = Component.empty();
    }
}
