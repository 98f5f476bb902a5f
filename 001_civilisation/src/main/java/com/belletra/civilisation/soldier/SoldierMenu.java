/*
 * Builds the container menu over a soldier's inventory: nine soldier slots at menu indices 0..8,
 * matching container indices 0..8, followed by the 36 player slots. The server constructor uses
 * the entity directly. The client constructor finds the entity by the id that mobInteract wrote to
 * the buffer. Button ids 100 to 103 change the soldier's patrol, with the same owner check as
 * mobInteract, and shift-click routes player items by type to the one soldier slot that fits.
 */
package com.belletra.civilisation.soldier;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

/** Menu conteneur pour un soldat : armure + main + nourriture. */
public class SoldierMenu extends AbstractContainerMenu {

    /**
     * On the server this is the soldier's own container; on a client it is the found soldier's
     * container, or else a new empty nine-slot container.
     */
    public final Container soldierInv;
    public final SoldierEntity soldier;
    /**
     * Kept apart from soldier because on the client the entity may not be found.
     */
    public final int entityId;

    public SoldierMenu(int id, Inventory playerInv, SoldierEntity entity) {
        super(SoldierRegistry.SOLDIER_MENU.get(), id);
        this.soldier = entity;
        this.entityId = entity.getId();
        this.soldierInv = entity.inventory;
        addSoldierSlots();
        addPlayerInventorySlots(playerInv);
    }

    /**
     * Reads the id written by mobInteract and looks it up in the player's level; any failure
     * leaves soldier null.
     */
    public SoldierMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        super(SoldierRegistry.SOLDIER_MENU.get(), id);
        this.entityId = buf.readInt();
        SoldierEntity local = null;
        try {
            net.minecraft.world.entity.Entity ent = playerInv.player.level().getEntity(entityId);
            if (ent instanceof SoldierEntity se) local = se;
        } catch (Throwable ignored) {}
        this.soldier = local;
        // An empty container of the same size keeps the slot layout and indices the same as the
        // server's even when the entity is missing.
        this.soldierInv = local != null ? local.inventory : new net.minecraft.world.SimpleContainer(SoldierEntity.INV_SIZE);
        addSoldierSlots();
        addPlayerInventorySlots(playerInv);
    }

    /**
     * Slots must be added in container order 0..8 so that menu indices equal container indices,
     * which quickMoveStack depends on.
     */
    private void addSoldierSlots() {
        // 4 slots armure + 1 main + 4 food
        int sy = 62;
        addSlot(new ArmorSlot(soldierInv, SoldierEntity.SLOT_HEAD,  16, sy, EquipmentSlot.HEAD));
        addSlot(new ArmorSlot(soldierInv, SoldierEntity.SLOT_CHEST, 16, sy+18, EquipmentSlot.CHEST));
        addSlot(new ArmorSlot(soldierInv, SoldierEntity.SLOT_LEGS,  16, sy+36, EquipmentSlot.LEGS));
        addSlot(new ArmorSlot(soldierInv, SoldierEntity.SLOT_FEET,  16, sy+54, EquipmentSlot.FEET));
        addSlot(new WeaponSlot(soldierInv, SoldierEntity.SLOT_MAIN, 70, sy+18));
        for (int i = 0; i < 4; i++) {
            addSlot(new FoodSlot(soldierInv, SoldierEntity.FOOD_START + i, 100 + i*18, sy+18));
        }
    }

    private void addPlayerInventorySlots(Inventory pInv) {
        // Inventaire principal (3 lignes + hotbar)
        int playerY = 180;
        // Player slots start at menu index 9: inventory indices 9..35 for the three rows, then
        // 0..8 for the hotbar, placed 58 pixels below the first row.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(pInv, col + row*9 + 9, 8 + col*18, playerY + row*18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(pInv, col, 8 + col*18, playerY + 58));
        }
    }

    @Override
    public boolean stillValid(Player p) {
        // 64 is a squared distance, so the player must stay within 8 blocks; on a client where the
        // soldier was not found, the menu is never valid.
        return soldier != null && soldier.isAlive() && soldier.distanceToSqr(p) <= 64.0;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (soldier == null) return false;
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
            // Same rule as mobInteract: anyone other than the owner needs permission level 2.
            if (soldier.getOwnerUuid() != null && !soldier.getOwnerUuid().equals(sp.getUUID())
                    && !sp.hasPermissions(2)) return false;
            switch (buttonId) {
                // 100 stops patrolling; 101 patrols around the soldier's current block with radius
                // 12; 102 circles the territory's tower with radius 16; 103 uses the territory
                // box. Both 102 and 103 need a territory id first.
                case 100 -> soldier.stopPatrol();
                case 101 -> soldier.setPatrolAround(soldier.blockPosition(), 12);
                case 102 -> {                                  // patrouille autour de la tour
                    if (soldier.getTerritoryId() == null) {
                        sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cAttribue d'abord un territoire : /civmilitaire territory set <zone>"));
                        return false;
                    }
                    soldier.setPatrolAroundTower(soldier.getTerritoryId(), 16);
                }
                case 103 -> {                                  // boîte de la zone
                    if (soldier.getTerritoryId() == null) {
                        sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cAttribue d'abord un territoire : /civmilitaire territory set <zone>"));
                        return false;
                    }
                    soldier.setPatrolZoneBox(soldier.getTerritoryId());
                }
                // Unknown ids return false and send no message.
                default -> { return false; }
            }
            sp.sendSystemMessage(net.minecraft.network.chat.Component.literal("§a✓ Mode patrouille : " + soldier.getPatrolMode().name()));
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int soldierEnd = SoldierEntity.INV_SIZE;
        int total = this.slots.size();

        // Soldier slots 0..8 move to the player slots starting from the last index, so the hotbar
        // fills first. moveItemStackTo still applies each target slot's mayPlace and stack limit.
        if (index < soldierEnd) {
            if (!this.moveItemStackTo(stack, soldierEnd, total, true)) return ItemStack.EMPTY;
        } else {
            // Player inventory (et hotbar) : route selon l'item
            if (isArmor(stack, EquipmentSlot.HEAD) && moveItemStackTo(stack, SoldierEntity.SLOT_HEAD, SoldierEntity.SLOT_HEAD+1, false)) {}
            else if (isArmor(stack, EquipmentSlot.CHEST) && moveItemStackTo(stack, SoldierEntity.SLOT_CHEST, SoldierEntity.SLOT_CHEST+1, false)) {}
            else if (isArmor(stack, EquipmentSlot.LEGS) && moveItemStackTo(stack, SoldierEntity.SLOT_LEGS, SoldierEntity.SLOT_LEGS+1, false)) {}
            else if (isArmor(stack, EquipmentSlot.FEET) && moveItemStackTo(stack, SoldierEntity.SLOT_FEET, SoldierEntity.SLOT_FEET+1, false)) {}
            else if (isWeapon(stack) && moveItemStackTo(stack, SoldierEntity.SLOT_MAIN, SoldierEntity.SLOT_MAIN+1, false)) {}
            else if (isFood(stack) && moveItemStackTo(stack, SoldierEntity.FOOD_START, SoldierEntity.FOOD_END, false)) {}
            else return ItemStack.EMPTY;
        }
        // Clearing an emptied slot, or marking a partly moved one changed, keeps the container in
        // step; the copy returned tells the caller what stack was moved.
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    static boolean isArmor(ItemStack s, EquipmentSlot want) {
        // Matches only ArmorItem pieces whose equipment slot equals the wanted one.
        return s.getItem() instanceof ArmorItem a && a.getEquipmentSlot() == want;
    }

    static boolean isWeapon(ItemStack s) {
        // Melee and ranged weapon classes are accepted alike; any other item is refused by
        // WeaponSlot and by shift-click routing.
        return s.getItem() instanceof net.minecraft.world.item.SwordItem
                || s.getItem() instanceof net.minecraft.world.item.AxeItem
                || s.getItem() instanceof net.minecraft.world.item.TridentItem
                || s.getItem() instanceof net.minecraft.world.item.MaceItem
                || s.getItem() instanceof net.minecraft.world.item.BowItem
                || s.getItem() instanceof net.minecraft.world.item.CrossbowItem;
    }

    static boolean isFood(ItemStack s) {
        // Any item with the food component counts, the same test tryEatFood uses.
        return s.get(DataComponents.FOOD) != null;
    }

    /** Slot qui n'accepte que l'armure correspondante. */
    static class ArmorSlot extends Slot {
        private final EquipmentSlot want;
        ArmorSlot(Container c, int idx, int x, int y, EquipmentSlot want) {
            super(c, idx, x, y);
            this.want = want;
        }
        @Override public boolean mayPlace(ItemStack s) { return isArmor(s, want); }
        /**
         * Holds one piece per armour slot.
         */
        @Override public int getMaxStackSize() { return 1; }
    }

    static class WeaponSlot extends Slot {
        WeaponSlot(Container c, int idx, int x, int y) { super(c, idx, x, y); }
        @Override public boolean mayPlace(ItemStack s) { return isWeapon(s); }
        @Override public int getMaxStackSize() { return 1; }
    }

    static class FoodSlot extends Slot {
        FoodSlot(Container c, int idx, int x, int y) { super(c, idx, x, y); }
        /**
         * No stack limit override, so food stacks up to the container's normal limit.
         */
        @Override public boolean mayPlace(ItemStack s) { return isFood(s); }
    }
}
