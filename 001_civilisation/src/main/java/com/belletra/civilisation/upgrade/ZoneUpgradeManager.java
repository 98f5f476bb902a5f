package com.belletra.civilisation.upgrade;

import com.belletra.civilisation.economy.EconomyData;
import com.belletra.civilisation.territory.TerritoryManager;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Logique d'achat, vérification de prérequis, et application des effets
 * numériques des upgrades de zone.
 *
 * Le ZoneUpgradeManager est la source de vérité pour savoir si un upgrade
 * est actif sur une zone (map Zone.upgrades de TerritoryManager).
 */
public final class ZoneUpgradeManager {

    /**
     * Holds static helpers only and is never instantiated.
     */
    private ZoneUpgradeManager() {}

    // ── Résultat d'une tentative d'achat ─────────────────────────────────────

    public enum PurchaseResult {
        OK,
        NO_ZONE,
        NOT_OWNER,
        DEF_NOT_FOUND,
        PREREQUISITE_MISSING,
        ALREADY_OWNED,
        INSUFFICIENT_UNIOS,
        MISSING_ITEMS
    }

    // ── Achat ─────────────────────────────────────────────────────────────────

    /**
     * Tente d'acheter un upgrade pour le joueur sur la zone donnée.
     * Valide le prérequis, le solde Unios et les items du joueur.
     *
     * @return PurchaseResult indiquant le résultat de l'achat.
     */
    public static PurchaseResult purchase(TerritoryManager manager,
                                          UpgradeData upgradeData,
                                          EconomyData economy,
                                          ServerPlayer buyer,
                                          String zoneId,
                                          String upgradeId) {

        // The zone id is matched ignoring case; null means there is no such zone.
        TerritoryManager.Zone zone = findZone(manager, zoneId);
        if (zone == null) return PurchaseResult.NO_ZONE;

        // Vérifier que le joueur est membre de l'équipe propriétaire
        String team = manager.getPlayerTeam(buyer.getGameProfile().getName());
        // Membership is looked up by profile name and compared with the owner team ignoring case.
        if (team == null || !team.equalsIgnoreCase(zone.ownerTeam))
            return PurchaseResult.NOT_OWNER;

        Optional<UpgradeData.UpgradeDef> defOpt = upgradeData.find(upgradeId);
        if (defOpt.isEmpty()) return PurchaseResult.DEF_NOT_FOUND;
        UpgradeData.UpgradeDef def = defOpt.get();

        // Prérequis
        if (def.prerequisiteId != null && !def.prerequisiteId.isBlank()) {
            // Zone upgrade keys are stored lower-case, so the prerequisite id is lowered before
            // the lookup.
            boolean prereqMet =
                    zone.upgrades.getOrDefault(def.prerequisiteId.toLowerCase(Locale.ROOT), false);
            if (!prereqMet) return PurchaseResult.PREREQUISITE_MISSING;
        }

        // Déjà possédé
        if (zone.upgrades.getOrDefault(upgradeId.toLowerCase(Locale.ROOT), false))
            return PurchaseResult.ALREADY_OWNED;

        // Vérifier les Unios
        if (def.costUnios > 0 && economy.getBalance(buyer.getUUID()) < def.costUnios)
            return PurchaseResult.INSUFFICIENT_UNIOS;

        // Vérifier les items
        for (UpgradeData.ItemCost ic : def.costItems)
            if (!hasItems(buyer, ic.itemId, ic.count))
                return PurchaseResult.MISSING_ITEMS;

        // Prélever
        if (def.costUnios > 0) economy.subtractBalance(buyer.getUUID(), def.costUnios);
        com.belletra.civilisation.economy.EconomyManager.syncScoreboard(buyer);
        // Every check runs before anything is taken, so a refused purchase leaves balance and
        // inventory untouched. The removal relies on hasItems having passed just above.
        for (UpgradeData.ItemCost ic : def.costItems)
            removeItems(buyer, ic.itemId, ic.count);

        // Accorder
        zone.upgrades.put(upgradeId.toLowerCase(Locale.ROOT), true);
        // Persists the zone map so that the granted key survives a restart.
        manager.save();
        return PurchaseResult.OK;
    }

    /** Message de résultat lisible pour le joueur. */
    public static String resultMessage(PurchaseResult r, UpgradeData.UpgradeDef def) {
        // def is only read for OK, PREREQUISITE_MISSING and INSUFFICIENT_UNIOS, so it may be null
        // for the other results.
        return switch (r) {
            case OK                   -> "§aUpgrade §f" + def.displayName + " §aachété!";
            case NO_ZONE              -> "§cZone introuvable.";
            case NOT_OWNER            -> "§cVotre équipe ne contrôle pas cette zone.";
            case DEF_NOT_FOUND        -> "§cUpgrade inconnu.";
            case PREREQUISITE_MISSING -> "§cPrérequis manquant : §e" + def.prerequisiteId;
            case ALREADY_OWNED        -> "§6Upgrade déjà acheté sur cette zone.";
            case INSUFFICIENT_UNIOS   -> "§cUnios insuffisants. Requis: §f" + def.costUnios;
            case MISSING_ITEMS        -> "§cItems manquants dans votre inventaire.";
        };
    }

    // ── Requêtes d'effets actifs ──────────────────────────────────────────────

    /** Retourne le bonus de vitesse de capture actif pour l'équipe propriétaire. */
    public static double getCaptureSpeedBonus(TerritoryManager.Zone zone,
                                               UpgradeData data) {
        double total = 0;
        for (UpgradeData.UpgradeDef d : data.getByCategory(UpgradeData.Category.CAPTURE)) {
            // Only CAPTURE definitions whose id starts with "cap_speed" count, and the prefix test
            // is case-sensitive. Owned tiers add up.
            if (d.id.startsWith("cap_speed") &&
                    zone.upgrades.getOrDefault(d.id.toLowerCase(Locale.ROOT), false))
                total += d.effectValue;
        }
        return total;
    }

    /** Retourne la résistance (réduction de vitesse capture ennemie). */
    public static double getCaptureResistance(TerritoryManager.Zone zone,
                                               UpgradeData data) {
        double total = 0;
        for (UpgradeData.UpgradeDef d : data.getByCategory(UpgradeData.Category.CAPTURE)) {
            if (d.id.startsWith("cap_resist") &&
                    zone.upgrades.getOrDefault(d.id.toLowerCase(Locale.ROOT), false))
                total += d.effectValue;
        }
        return total;
    }

    /** Retourne le bonus de production cumulé (0 = base, 0.5 = +50%, etc.). */
    public static double getProductionBonus(TerritoryManager.Zone zone,
                                             UpgradeData data) {
        double total = 0;
        for (UpgradeData.UpgradeDef d : data.getByCategory(UpgradeData.Category.PRODUCTION)) {
            // Every owned PRODUCTION definition counts, with no id prefix filter.
            if (zone.upgrades.getOrDefault(d.id.toLowerCase(Locale.ROOT), false))
                total += d.effectValue;
        }
        return total;
    }

    /** Retourne le niveau de dégâts de défense (0=aucun, 1=poison I, 2=poison II). */
    public static int getDefenseDamageLevel(TerritoryManager.Zone zone,
                                             UpgradeData data) {
        int max = 0;
        for (UpgradeData.UpgradeDef d : data.getByCategory(UpgradeData.Category.DEFENSE)) {
            // The cast truncates, so an effectValue of 1.9 counts as level 1.
            if (d.id.startsWith("def_damage") &&
                    zone.upgrades.getOrDefault(d.id.toLowerCase(Locale.ROOT), false))
                max = Math.max(max, (int) d.effectValue);
        }
        return max;
    }

    /** Vérifie si une zone a un bonus donné actif (ex: "bonus_regen"). */
    public static boolean hasBonus(TerritoryManager.Zone zone, String upgradeId) {
        // There is no category check, so any upgrade id can be tested. The key is lowered like
        // every other zone key.
        return zone.upgrades.getOrDefault(upgradeId.toLowerCase(Locale.ROOT), false);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    public static TerritoryManager.Zone findZone(TerritoryManager manager, String zoneId) {
        // Scans all zones in order and returns null, rather than throwing, when none matches.
        return manager.getZones().stream()
                .filter(z -> z.id.equalsIgnoreCase(zoneId))
                .findFirst().orElse(null);
    }

    /** Vérifie si l'inventaire du joueur contient au moins {@code count} de l'item. */
    private static boolean hasItems(ServerPlayer player, String itemId, int count) {
        Item item = resolveItem(itemId);
        // The defaulted item registry resolves unknown ids to AIR, so AIR is treated as unresolved
        // and such a cost can never be met.
        if (item == null || item == Items.AIR) return false;
        int found = 0;
        // Only the main inventory list is counted, not armor or offhand slots. With a count of 0
        // this still returns false unless at least one matching stack is present.
        for (ItemStack s : player.getInventory().items)
            if (s.getItem() == item) { found += s.getCount(); if (found >= count) return true; }
        return false;
    }

    /** Consomme {@code toRemove} items du type donné dans l'inventaire du joueur. */
    private static void removeItems(ServerPlayer player, String itemId, int toRemove) {
        Item item = resolveItem(itemId);
        if (item == null || item == Items.AIR) return;
        int remaining = toRemove;
        for (ItemStack s : player.getInventory().items) {
            // Stacks are shrunk in place, earliest slots first, until the requested amount is
            // taken.
            if (remaining <= 0) break;
            if (s.getItem() == item) {
                int take = Math.min(s.getCount(), remaining);
                s.shrink(take);
                remaining -= take;
            }
        }
    }

    /** Résout un identifiant d'item Minecraft en objet Item, ou null si introuvable. */
    public static Item resolveItem(String itemId) {
        if (itemId == null || itemId.isBlank()) return null;
        ResourceLocation rl = ResourceLocation.tryParse(
                itemId.contains(":") ? itemId : "minecraft:" + itemId);
        return rl == null ? null : BuiltInRegistries.ITEM.get(rl);
    }

    /** Crée un ItemStack depuis l'identifiant d'item, ou BARRIER si non résolu. */
    public static ItemStack itemStackFromId(String itemId, int count) {
        Item item = resolveItem(itemId);
        if (item == null || item == Items.AIR) return new ItemStack(Items.BARRIER);
        ItemStack stack = new ItemStack(item);
        // Counts below 1 are raised to 1 so the stack is never empty.
        stack.setCount(Math.max(1, count));
        return stack;
    }
}
