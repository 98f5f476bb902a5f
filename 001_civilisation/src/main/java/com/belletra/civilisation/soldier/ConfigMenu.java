/*
 * Lists the soldiers a player owns and lets them change each one's patrol mode. On the server, the
 * two-argument constructor scans every level for soldiers whose owner UUID matches the player and
 * records a Row snapshot of each. writeRows serializes those rows, and the buffer constructor
 * rebuilds them in the same order on the client. A click sends a button id back to the server,
 * where clickMenuButton finds the live entity behind the chosen row, checks ownership and applies
 * the patrol mode.
 */
package com.belletra.civilisation.soldier;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

public class ConfigMenu extends AbstractContainerMenu {

    /**
     * Plain snapshot of one soldier, taken when the menu opens; in this class only mode is
     * rewritten afterwards, by clickMenuButton.
     */
    public static class Row {
        /**
         * Runtime entity id from getId, used later to look the soldier up again in each level.
         */
        public int entityId;
        public String name;
        public float hp;
        public float maxHp;
        public int hunger;
        public String mode;
        public int rank;

        public Row() {}
        public Row(int entityId, String name, float hp, float maxHp, int hunger, String mode, int rank) {
            this.entityId = entityId; this.name = name; this.hp = hp; this.maxHp = maxHp; this.hunger = hunger; this.mode = mode; this.rank = rank;
        }
    }

    public final List<Row> rows = new ArrayList<>();
    public Player owner;

    public ConfigMenu(int id, Inventory playerInv) {
        super(SoldierRegistry.CONFIG_MENU.get(), id);
        this.owner = playerInv.player;
        // Server side : collect soldats possédés par ce joueur
        if (this.owner instanceof ServerPlayer sp) {
            for (ServerLevel lvl : sp.getServer().getAllLevels()) {
                // The box spans ±30,000,000 on X and Z and Y -64 to 320, so it covers any loaded
                // soldier whose box falls inside it; the filter drops soldiers with no owner and
                // those belonging to other players.
                for (SoldierEntity s : lvl.getEntitiesOfClass(SoldierEntity.class, new net.minecraft.world.phys.AABB(-30_000_000,-64,-30_000_000,30_000_000,320,30_000_000), e -> e.getOwnerUuid() != null && e.getOwnerUuid().equals(sp.getUUID()))) {
                    rows.add(new Row(s.getId(), s.getDisplayName().getString(), s.getHealth(), s.getMaxHealth(), s.getHunger(), s.getPatrolMode().name(), s.getRank()));
                }
            }
        }
    }

    /**
     * Client-side counterpart: it reads fields in exactly the order writeRows writes them (count,
     * then per row id, name, hp, maxHp, hunger, mode, rank), so a change to either method must be
     * mirrored in the other.
     */
    public ConfigMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        super(SoldierRegistry.CONFIG_MENU.get(), id);
        this.owner = playerInv.player;
        int n = buf.readVarInt();
        for (int i=0; i<n; i++) {
            Row r = new Row();
            r.entityId = buf.readVarInt();
            r.name = buf.readUtf();
            r.hp = buf.readFloat();
            r.maxHp = buf.readFloat();
            r.hunger = buf.readVarInt();
            r.mode = buf.readUtf();
            r.rank = buf.readVarInt();
            rows.add(r);
        }
    }

    public void writeRows(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(rows.size());
        for (Row r : rows) {
            buf.writeVarInt(r.entityId);
            buf.writeUtf(r.name);
            buf.writeFloat(r.hp);
            buf.writeFloat(r.maxHp);
            buf.writeVarInt(r.hunger);
            buf.writeUtf(r.mode);
            buf.writeVarInt(r.rank);
        }
    }

    @Override public boolean stillValid(Player p) { return true; }
    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }

    /**
     * buttonId encode l'index de ligne (buttonId / 10) + action (buttonId % 10) :
     *   action 0 = NONE, 1 = AROUND, 2 = AROUND_TOWER, 3 = ZONE_BOX
     */
    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (!(player instanceof ServerPlayer sp)) return false;
        // Example: buttonId 23 gives row 2 and action 3 (ZONE_BOX). A negative id such as -5 gives
        // row 0 and action -5, which falls to the default case and is refused.
        int idx = buttonId / 10;
        int modeAction = buttonId % 10;
        if (idx < 0 || idx >= rows.size()) return false;
        int entId = rows.get(idx).entityId;
        SoldierEntity target = null;
        for (ServerLevel lvl : sp.getServer().getAllLevels()) {
            // Stops at the first level where the id resolves to a SoldierEntity; if no level holds
            // it, the click is refused.
            if (lvl.getEntity(entId) instanceof SoldierEntity s) { target = s; break; }
        }
        if (target == null) return false;
        // A soldier with no owner can be changed by anyone; one owned by another player can be
        // changed only by someone with permission level 2 or higher.
        if (target.getOwnerUuid() != null && !target.getOwnerUuid().equals(sp.getUUID())) {
            if (!sp.hasPermissions(2)) return false;
        }

        switch (modeAction) {
            case 0 -> target.stopPatrol();
            // Centers the patrol on the clicking player's current block, with radius 12.
            case 1 -> target.setPatrolAround(sp.blockPosition(), 12);
            case 2 -> {
                // Both tower and zone modes need a territory; without one, the player is told to
                // set it and nothing changes.
                if (target.getTerritoryId() == null) {
                    sp.sendSystemMessage(Component.literal("§cAttribue un territoire d'abord : /civmilitaire territory set <zone>"));
                    return false;
                }
                target.setPatrolAroundTower(target.getTerritoryId(), 16);
            }
            case 3 -> {
                if (target.getTerritoryId() == null) {
                    sp.sendSystemMessage(Component.literal("§cAttribue un territoire d'abord : /civmilitaire territory set <zone>"));
                    return false;
                }
                target.setPatrolZoneBox(target.getTerritoryId());
            }
            default -> { return false; }
        }
        // Keeps the server-side row in step with the mode the soldier actually ended up with.
        rows.get(idx).mode = target.getPatrolMode().name();
        sp.sendSystemMessage(Component.literal("§a✓ " + target.getDisplayName().getString() + " §a→ " + target.getPatrolMode().name()));
        return true;
    }
}
