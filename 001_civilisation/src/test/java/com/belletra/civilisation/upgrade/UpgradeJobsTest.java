/*
 * Tests zone upgrades and production on one server that is started before all tests. Team Rouges,
 * whose only member is Alice, has finished a +50 % production research and a +20 % Unios research
 * and owns zone "mine1" ("Mine Nord"). Upgrades are tested by buying them through the territory
 * menu and through the buy helper, which calls the purchase logic directly, by editing the
 * catalogue through menu clicks and chat, and by an admin forcing them on zones. Production is
 * configured in the admin editor, checked on the player overview and paid on the next tick. The
 * last test checks the quantity arithmetic directly on an in-memory zone. The shared tm field and
 * the zone list are used by every test.
 */
package com.belletra.civilisation.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belletra.civilisation.CivilisationTest;
import com.belletra.civilisation.CivilisationMod;
import com.belletra.civilisation.economy.EconomyData;
import com.belletra.civilisation.territory.TerritoryManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ConsoleServer;

/** Zone upgrades (buy, catalogue, force) and production (config, overview, cycle) through the console. */
class UpgradeJobsTest extends CivilisationTest {
    /**
     * Territory manager shared by all tests and read from the mod once the server is up.
     */
    static TerritoryManager tm;

    @BeforeAll
    static void boot() throws Exception {
        Path run = Files.createTempDirectory("run");
        Files.createDirectories(run.resolve("config/civilisation"));
        // Team Rouges (Alice) has done a +50 % production and a +20 % Unios research.
        Files.writeString(run.resolve("config/civilisation_research.json"), "{\"entries\": ["
                + "{\"id\": \"rprod\", \"effectType\": \"PRODUCTION_BONUS\", \"effectValue\": 0.5},"
                + "{\"id\": \"runios\", \"effectType\": \"UNIOS_BONUS\", \"effectValue\": 0.2}]}");
        Files.writeString(run.resolve("config/civilisation/capture-sync.json"), "{\"territory_state\": {\"teams\": {\"rouges\":"
                + " {\"name\": \"Rouges\", \"leader\": \"Alice\", \"members\": [\"alice\"], \"researchDone\": [\"rprod\", \"runios\"]}}}}");
        host = ConsoleServer.start(run);
        tm = CivilisationMod.getTerritoryManager();
        host.run("join Alice");
        host.run("join Admin op");
        // pos1 is the Admin's join position and pos2 is 10 64 10; the zone between them is
        // "mine1".
        host.run("/territoire admin pos1");
        host.run("tp 10 64 10");
        host.run("/territoire admin pos2");
        host.run("/territoire admin zone creer mine1 mine fer Mine Nord");
        // Ownership is set directly instead of through a tower capture.
        tm.setZoneOwner("mine1", "Rouges");
    }

    /**
     * Looks up an online player by name and calls purchase for zone "mine1" with the shared
     * upgrade data and economy, returning the result code without going through any menu.
     */
    static ZoneUpgradeManager.PurchaseResult buy(String player, String upgrade) {
        ServerPlayer p = host.server.getPlayerList().getPlayerByName(player);
        return ZoneUpgradeManager.purchase(tm, tm.upgradeData, EconomyData.get(host.server), p, "mine1", upgrade);
    }

    @Test
    void ownerBuysAnUpgradeFromTheTerritoryGui() {
        host.run("join Bob");
        host.run("as Admin");
        host.run("/eco definir Alice 1000");
        host.run("as Alice");
        host.run("give iron_ingot 40");
        host.run("/territoire");
        host.run("click 16");
        has(run("menu"), "§6§l⚔ Améliorations — Zones", "10: minecraft:beacon x1 \"§f§lMine Nord\"", "40: minecraft:arrow");
        host.run("click 10");
        has(run("menu"), "§6§l⚔ Mine Nord §8(1/1)", "\"§8🔒 Capture Rapide II\"");
        // The locked Capture Rapide II slot produces no output, and the direct purchase names the
        // missing prerequisite.
        assertEquals("", run("click 20"));
        assertEquals(ZoneUpgradeManager.PurchaseResult.PREREQUISITE_MISSING, buy("Alice", "cap_speed_2"));
        has(run("click 19"), "[Alice] §aUpgrade §fCapture Rapide I §aachété!");
        has(run("inv"), "minecraft:iron_ingot x8");
        has(run("menu"), "\"§a✔ Capture Rapide I\"", "§a✔ Acheté", "§eUnios: §f800");
        has(run("sidebar"), "§fAlice : §e800 Unios");
        assertEquals(0.2, ZoneUpgradeManager.getCaptureSpeedBonus(ZoneUpgradeManager.findZone(tm, "mine1"), tm.upgradeData), 1e-9);
        // Capture Rapide II needs 64 iron ingots: nothing is taken.
        has(run("click 20"), "§cItems manquants dans votre inventaire.");
        // The failed item check took no Unios: the balance is still 800.
        has(run("/solde"), "§f800 Unios");
        assertEquals(ZoneUpgradeManager.PurchaseResult.ALREADY_OWNED, buy("Alice", "cap_speed_1"));
        // Bob is outside the owning team; once he joins Rouges, the next refusal is about his
        // balance instead.
        assertEquals(ZoneUpgradeManager.PurchaseResult.NOT_OWNER, buy("Bob", "cap_resist_1"));
        host.run("as Admin");
        host.run("/territoire admin equipe rejoindre Rouges Bob");
        assertEquals(ZoneUpgradeManager.PurchaseResult.INSUFFICIENT_UNIOS, buy("Bob", "cap_resist_1"));
        // Bob is removed again so Rouges keeps only Alice for the later production payout.
        host.run("/territoire admin equipe quitter Bob");
    }

    @Test
    void adminEditsTheCatalogueThroughChat() {
        host.run("join Editor op");
        host.run("/territoire admin");
        host.run("click 16");
        host.run("click 3");
        // The chat name "Tour Rapide" becomes the id "tour_rapide".
        has(run("chat Tour Rapide"), "§aUpgrade §ftour_rapide §acréé.");
        host.run("click 19");
        has(run("chat Tour éclair"), "§aMis à jour.");
        host.run("click 21");
        // A non-numeric effect value is refused; the next click and chat set it to 0.3.
        has(run("chat abc"), "§cNombre invalide.");
        host.run("click 21");
        host.run("chat 0.3");
        // The clicks from 22 to 10 set the category, the Unios cost and the prerequisite, whose
        // resulting values are asserted below.
        host.run("click 22");
        host.run("click 23 0 quick_move");
        host.run("click 23 1");
        host.run("click 24");
        host.run("click 10");
        host.run("give diamond 3");
        // The cost item is the diamond stack just given, at its count of 3.
        has(run("click 28"), "§aItem coût: §fdiamond §ax3");
        // Three clicks take the count from 3 to 13; the menu hint confirms that shift-left adds
        // 10.
        host.run("click 36");
        host.run("click 36 0 quick_move");
        host.run("click 36 1");
        has(run("menu"), "36: minecraft:diamond x13", "§7Shift gauche: §f+10 §7| Shift droit: §fsupprimer");
        // A fresh UpgradeData still finds the edited entry, so the edits were stored and not only
        // held in tm.upgradeData.
        UpgradeData.UpgradeDef def = new UpgradeData().find("tour_rapide").orElseThrow();
        assertEquals("Tour éclair", def.displayName);
        assertEquals(0.3, def.effectValue, 1e-9);
        assertEquals(UpgradeData.Category.PRODUCTION, def.category);
        assertEquals(450, def.costUnios);
        assertEquals("cap_speed_1", def.prerequisiteId);
        assertEquals(13, def.costItems.get(0).count);
        // Shift+right click deletes the cost item.
        host.run("click 36 1 quick_move");
        assertTrue(tm.upgradeData.find("tour_rapide").orElseThrow().costItems.isEmpty());
        host.run("click 44");
        // Creating it again keeps the existing upgrade.
        host.run("click 3");
        // The duplicate name is refused, and the display name set earlier is kept.
        has(run("chat Tour Rapide"), "§cCet upgrade existe déjà.");
        assertEquals("Tour éclair", tm.upgradeData.find("tour_rapide").orElseThrow().displayName);
        // Right-clicking the entry in the catalogue list removes the upgrade.
        host.run("click 21 1");
        assertTrue(tm.upgradeData.find("tour_rapide").isEmpty());
    }

    @Test
    void adminForcesUpgradesAndPickersHoldMoreThan21Zones() {
        host.run("join Forcer op");
        host.run("/territoire admin");
        host.run("click 16");
        host.run("click 49");
        host.run("click 10");
        has(run("menu"), "§c§l🔧 Force: §fMine Nord", "19: minecraft:nether_star x1 \"§7✗ Régénération Alliés\"");
        TerritoryManager.Zone zone = ZoneUpgradeManager.findZone(tm, "mine1");
        // Clicking a bonus in the force menu toggles it on the zone, and a second click turns it
        // off again.
        host.run("click 19");
        assertTrue(ZoneUpgradeManager.hasBonus(zone, "bonus_regen"));
        has(run("menu"), "\"§a✔ Régénération Alliés\"", "§cClic: désactiver");
        host.run("click 19");
        assertFalse(ZoneUpgradeManager.hasBonus(zone, "bonus_regen"));
        host.run("/territoire admin equipe creer Bleus Carol");
        host.run("/territoire admin pos1");
        host.run("/territoire admin pos2");
        // Adds 22 zones owned by Bleus, so the admin list holds 23 zones and Carol's list holds
        // 22, both more than one page.
        for (int i = 1; i <= 22; i++) {
            host.run("/territoire admin zone creer z" + i + " plaine ble Zone " + i);
            tm.setZoneOwner("z" + i, "Bleus");
        }
        String out = run("click 46");
        assertFalse(out.contains("error"), out);
        // A page holds 21 zones in slots 10 to 34: the admin list shows Mine Nord plus Zones 1 to
        // 20, ending at Zone 20 in slot 34, with the page arrow at slot 40.
        has(run("menu"), "§c§l🔧 Forcer — Zone", "34: minecraft:beacon x1 \"§fZone 20\"", "40: minecraft:arrow");
        host.run("join Carol");
        host.run("/territoire");
        out = run("click 16");
        assertFalse(out.contains("error"), out);
        // Carol only sees Bleus zones, so her first page ends at Zone 21 in slot 34.
        has(run("menu"), "31: minecraft:beacon x1 \"§f§lZone 18\"", "34: minecraft:beacon x1 \"§f§lZone 21\"", "40: minecraft:arrow x1 \"§7← Retour\"");
    }

    @Test
    void adminConfiguresProductionAndTheNextCyclePaysIt() {
        host.run("join Producer op");
        host.run("give diamond 5");
        host.run("/territoire admin");
        host.run("click 17");
        host.run("click 10");
        // The held 5 diamonds become a production of 5 per cycle; adding the same item again is
        // refused.
        has(run("click 19"), "§aAjouté: §fdiamond §ax5 /cycle");
        has(run("click 19"), "§cCet item est déjà dans la liste.");
        // 5 becomes 15 through three clicks, and the following shift-right click brings it back to
        // 5, the base used in the totals below.
        host.run("click 28");
        host.run("click 28 0 quick_move");
        host.run("click 28 1");
        has(run("menu"), "28: minecraft:diamond x15 \"§fdiamond §a×15 /cycle\"");
        host.run("click 28 1 quick_move");
        host.run("give coal 2");
        // Selecting hotbar slot 1 makes the coal the held item to add; the throw key then removes
        // it.
        host.run("hold 1");
        host.run("click 19");
        has(run("menu"), "29: minecraft:coal x2", "§cTouche jeter (Q): supprimer");
        host.run("click 29 0 throw");
        assertFalse(run("menu").contains("§fcoal"));
        host.run("click 22");
        host.run("click 22 0 quick_move");
        host.run("click 22 1");
        // The zone's base Unios production is set to 1000 per cycle.
        has(run("menu"), "§6§lUnios produits : §e1000 /cycle");
        // Forces Production I (+50 %) on the zone from the production editor.
        host.run("click 25");
        host.run("click 13");
        // Upgrade and research bonuses: 5 + 5 × 100 % diamonds, 1000 + 50 % + 20 % Unios.
        host.run("as Alice");
        host.run("/territoire");
        host.run("click 14");
        // The 100 % diamond bonus is Production I's 50 % plus the team's rprod 50 %, giving 5 + 5
        // = 10 diamonds; the Unios are 1000 + 500 + 200 = 1700.
        has(run("menu"), "§a§lProduction totale\" | §fdiamond: §a+10/cycle | §6Unios: §e+1700/cycle",
                "\"§f§lMine Nord\" | §fdiamond: §a+10/cycle | §6Unios: §e+1700/cycle | §7Bonus upgrades: §a+50%");
        // Alice is the only member of Rouges, so the next tick pays her the whole 1700 Unios and
        // 10 diamonds.
        has(run("tick"), "[Alice] §6+§e1700 Unios §7(production de zone)");
        has(run("inv"), "minecraft:diamond x10");
    }

    @Test
    void quantityMathWithAndWithoutResearch() {
        TerritoryManager.Zone zone = new TerritoryManager.Zone();
        TerritoryManager.ZoneProduction prod = new TerritoryManager.ZoneProduction("minecraft:diamond", 10);
        TerritoryManager.TeamView researched = new TerritoryManager.TeamView("T", "L", 1, null, 0, Map.of(), Set.of("rprod"));
        UpgradeData ud = tm.upgradeData;
        // With no upgrades and no team, the quantity stays at its base of 10.
        assertEquals(10, ProductionGui.computeQtyFor(prod, zone, ud));
        // The rprod research adds 50 %: 10 + 5 = 15.
        assertEquals(15, ProductionGui.computeQtyFor(prod, zone, researched, ud));
        zone.upgrades.put("prod_boost_1", true);
        zone.upgrades.put("prod_boost_2", true);
        // prod_boost_1 and prod_boost_2 together add 150 %: 10 + 15 = 25. A null team counts as no
        // research.
        assertEquals(25, ProductionGui.computeQtyFor(prod, zone, ud));
        assertEquals(25, ProductionGui.computeQtyFor(prod, zone, null, ud));
        // Research plus both boosts give 200 %: 10 + 20 = 30.
        assertEquals(30, ProductionGui.computeQtyFor(prod, zone, researched, ud));
        zone.productions.add(prod);
        // computeQty adds up the zone's production list, which here is the single entry of 30.
        assertEquals(30, ProductionGui.computeQty(zone, researched, ud));
        // Bonus parts are truncated, and a quantity is at least 1.
        prod.qty = 1;
        // 1 + 1 × 150 % = 2.5, truncated to 2.
        assertEquals(2, ProductionGui.computeQtyFor(prod, zone, ud));
        zone.baseProductionUnios = 7;
        // Unios get the same 150 %: 7 + 10.5, truncated to 17; a base of 0 stays 0, so the minimum
        // of 1 does not apply to Unios.
        assertEquals(17, ProductionGui.computeUnios(zone, ud));
        zone.baseProductionUnios = 0;
        assertEquals(0, ProductionGui.computeUnios(zone, ud));
    }
}
