/*
 * Offers a player soldiers to buy and moves a bought one into their stored reserve. The server
 * constructor rolls four random SoldierStats, and writeCandidates sends them to the client, whose
 * buffer constructor rebuilds them as RemoteSoldierStats. A click is handled on the server. The
 * price is checked against the player's balance and debited, the scoreboard is resynced, the stats
 * are added to the reserve in SoldierStorageData and the candidate is dropped from the list.
 */
package com.belletra.civilisation.soldier;

import com.belletra.civilisation.economy.EconomyData;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

/**
 * Menu de recrutement : 4 soldats aléatoires pré-générés côté serveur.
 * Le client affiche les stats ; le clic ACHÈTE (déduit les Unios) et envoie
 * le soldat dans la RÉSERVE (il ne se spawn pas automatiquement).
 */
public class RecruitMenu extends AbstractContainerMenu {

    public final List<SoldierStats> candidates = new ArrayList<>();
    /**
     * Used by the server constructor to roll the candidates; the client's copy is created but not
     * read in this class.
     */
    private final Random rng;
    public Player owner;

    public RecruitMenu(int id, Inventory playerInv) {
        super(SoldierRegistry.RECRUIT_MENU.get(), id);
        this.owner = playerInv.player;
        this.rng = new Random();
        for (int i = 0; i < 4; i++) candidates.add(SoldierStats.random(rng));
    }

    public RecruitMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        super(SoldierRegistry.RECRUIT_MENU.get(), id);
        this.owner = playerInv.player;
        this.rng = new Random();
        // Reads the fields in the order writeCandidates writes them: count, then name, health,
        // attack, speed, armor, rank and price.
        int n = buf.readVarInt();
        for (int i = 0; i < n; i++) {
            String name = buf.readUtf();
            double health = buf.readDouble();
            double attack = buf.readDouble();
            double speed = buf.readDouble();
            double armor = buf.readDouble();
            int rank = buf.readVarInt();
            int price = buf.readVarInt();
            candidates.add(new RemoteSoldierStats(name, health, attack, speed, armor, rank, price));
        }
    }

    public void writeCandidates(RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(candidates.size());
        for (SoldierStats s : candidates) {
            buf.writeUtf(s.name);
            buf.writeDouble(s.maxHealth);
            buf.writeDouble(s.attackDamage);
            buf.writeDouble(s.movementSpeed);
            buf.writeDouble(s.armor);
            buf.writeVarInt(s.rank);
            buf.writeVarInt(s.price);
        }
    }

    @Override public boolean stillValid(Player p) { return true; }
    @Override public ItemStack quickMoveStack(Player p, int slot) { return ItemStack.EMPTY; }

    /** Remote stats = SoldierStats avec uuid aléatoire (ne sert que côté client). */
    public static class RemoteSoldierStats extends SoldierStats {
        public RemoteSoldierStats(String name, double health, double attack, double speed, double armor, int rank, int price) {
            super(UUID.randomUUID(), name, health, attack, speed, armor, rank, price);
        }
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        if (buttonId < 0 || buttonId >= candidates.size()) return false;
        if (!(player instanceof ServerPlayer sp)) return false;

        SoldierStats stats = candidates.get(buttonId);
        com.belletra.civilisation.economy.EconomyData data;
        // Any error from loading the economy data is shown to the player and ends the purchase
        // before any money moves.
        try {
            data = com.belletra.civilisation.economy.EconomyData.get(sp.getServer());
        } catch (Throwable t) {
            sp.sendSystemMessage(Component.literal("§cÉconomie indisponible : " + t.getMessage()));
            return false;
        }
        long balance = data.getBalance(sp.getUUID());
        // Equality passes: a balance of 150 buys a soldier priced 150, leaving 0.
        if (balance < stats.price) {
            sp.sendSystemMessage(Component.literal("§cIl te faut " + stats.price + " Unios (tu as " + balance + ")."));
            return false;
        }
        // The result of the debit is still checked, and on failure nothing is added to the
        // reserve.
        if (!data.subtractBalance(sp.getUUID(), stats.price)) {
            sp.sendSystemMessage(Component.literal("§cÉchec débit."));
            return false;
        }
        com.belletra.civilisation.economy.EconomyManager.syncScoreboard(sp);

        SoldierStorageData store = SoldierStorageData.get(sp.getServer());
        store.addToReserve(sp.getUUID(), stats);
        sp.sendSystemMessage(Component.literal("§a✓ " + stats.tierLabel() + " §a" + stats.name
                + " §arecruté pour §6" + stats.price + " Unios. §7Utilise §f/civmilitaire spawn§7 pour le placer."));
        // Removing shifts later candidates down: after buying index 1 of four, the former index 2
        // becomes 1 and the list holds three, so a repeated id no longer names the same soldier.
        candidates.remove(buttonId);
        return true;
    }
}
