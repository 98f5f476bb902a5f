/*
 * Drives the economy features through a console-driven server: balances and transfers with /eco,
 * /solde and /virer, the shop catalogue with buying and selling by click, auction listings, and
 * the resource admin and player menus. One server and one run directory serve the whole class.
 * They are started in boot after a malformed resources file is written, so every test shares the
 * Admin operator while working with its own players. Each step sends console commands through
 * host.run or run and checks the printed text, including sidebar lines, menu contents and
 * inventory dumps, against exact formatted messages.
 */
package com.belletra.civilisation.economy;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.belletra.civilisation.CivilisationTest;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ConsoleServer;

/** Economy, shop, auction and resources through the console; each test uses its own players. */
class EconomyJobsTest extends CivilisationTest {

    /**
     * Run directory created once for the class; the resources test reads the backup file from here
     * after the server has saved.
     */
    static Path run;

    @BeforeAll
    static void boot() throws Exception {
        run = Files.createTempDirectory("run");
        // A resources file left malformed by hand: its closing bracket is missing.
        Files.createDirectories(run.resolve("config/civilisation"));
        // Written before the server starts, so the first load meets it;
        // resourceGuisForPlayersAndAdmins later finds the "bois" entry in resources.json.bak.
        Files.writeString(run.resolve("config/civilisation/resources.json"), "[{\"id\":\"bois\",\"label\":\"Bois\",\"amount\":40}");
        host = ConsoleServer.start(run);
        // Admin is an operator and stays joined for every test, which switch to it with "as Admin"
        // for /eco commands that other players cannot run.
        host.run("join Admin op");
    }

    @Test
    void balancesTransfersAndTheSidebar() {
        host.run("join Alice");
        host.run("join Bob");
        host.run("as Admin");
        // Alice starts at 0 and the +100 gives 100; the recipient and the admin each get their own
        // message.
        has(run("/eco ajouter Alice 100"), "[Alice] §a[Admin] Vous avez reçu §f100 Unios", "[Admin] §a+100 Unios ajoutés au compte de §fAlice");
        // 500 is more than Alice's 100, so the withdrawal is refused whole, and the check below
        // shows Alice is sent nothing.
        String out = run("/eco retirer Alice 500");
        has(out, "§cSolde insuffisant, rien n'a été retiré du compte de §fAlice");
        assertFalse(out.contains("[Alice]"), out);
        // 100 - 30 = 70, the balance every later line expects for Alice.
        has(run("/eco retirer Alice 30"), "[Alice] §c[Admin] §f30 Unios §cretirés", "§c-30 Unios retirés du compte de §fAlice");
        // definir sets Bob's balance outright to 40 instead of adding to it.
        has(run("/eco definir Bob 40"), "§eSolde de §fBob §edéfini à §f40 Unios");
        has(run("/eco solde Alice"), "§6Solde de §fAlice §6: §f70 Unios");
        has(run("/eco liste"), "=== Soldes Unios ===", "§e70 Unios", "§e40 Unios");
        host.run("as Alice");
        // Alice is not an operator, so /eco liste is not even a known command for her.
        has(run("/eco liste"), "Unknown or incomplete command");
        has(run("/solde"), "§6Votre solde : §f70 Unios");
        has(run("/virer Alice 5"), "§cVous ne pouvez pas vous virer à vous-même.");
        // 71 is one more than her 70, the smallest amount that is refused.
        has(run("/virer Bob 71"), "§cSolde insuffisant. Vous avez §f70 Unios");
        // Alice 70 - 20 = 50 and Bob 40 + 20 = 60; each side is told their new balance.
        has(run("/virer Bob 20"), "[Alice] §aVirement de §f20 Unios §aenvoyé à §fBob§a. Votre solde : §f50", "[Bob] §aVous avez reçu §f20 Unios §ade §fAlice§a. Votre solde : §f60");
        has(run("sidebar"), "§6§lWar of Contry", "§6§l\ud83d\udcb0  Unios", "§fAlice : §e50 Unios", "§fBob : §e60 Unios", "AH : ");
        host.run("leave Bob");
        // Once Bob leaves, his line no longer appears on the sidebar.
        assertFalse(run("sidebar").contains("§fBob : "));
    }

    @Test
    void shopCatalogueBuyAndSell() {
        host.run("join Shopper");
        host.run("join Op2 op");
        has(run("/eco shop addcat outils"), "§aCatégorie §foutils §acréée.");
        // Category names are unique, so the second addcat with the same name is refused.
        has(run("/eco shop addcat outils"), "§cCette catégorie existe déjà.");
        // additem uses the item in the main hand, so it fails until the diamond is given.
        has(run("/eco shop additem outils 10"), "§cTenez l'item en main.");
        host.run("give diamond 1");
        has(run("/eco shop additem outils 7"), "§aItem §fDiamond §aajouté dans §foutils §apour §f7 Unios.");
        has(run("/eco shop additem vide 7"), "§cCatégorie §fvide §cintrouvable.");
        // Article #0 is the diamond just added; its buyback price becomes 3, while index 5 does
        // not exist in the category.
        has(run("/eco shop setsell outils 0 3"), "§aPrix de rachat de l'article #0 dans §foutils §adéfini à §f3 Unios.");
        has(run("/eco shop setsell outils 5 3"), "§cIndex ou catégorie invalide.");
        has(run("/eco ajouter Shopper 100"), "§a+100 Unios");
        host.run("as Shopper");
        host.run("/shop");
        has(run("menu"), "§6§lShop Civilisation", "minecraft:chest x1 \"§e§loutils\" | §71 article(s)");
        host.run("click 1");
        has(run("menu"), "§6§loutils §7(page 1/1)", "minecraft:diamond x1 \"Diamond\"", "§6Rachat : §f3 Unios");
        // A plain left click buys one diamond at 7: 100 - 7 = 93.
        has(run("click 1"), "§aAchat réussi : §f×1 Diamond §apour §f7 Unios§a. Solde restant : §f93 Unios");
        // Shift left click (quick_move) buys ten: 10 × 7 = 70, and 93 - 70 = 23.
        has(run("click 1 0 quick_move"), "§aAchat réussi : §f×10 Diamond §apour §f70 Unios§a. Solde restant : §f23 Unios");
        // 23 cannot cover the ten-pack's 70, and the message states both sums.
        has(run("click 1 0 quick_move"), "§cSolde insuffisant. Il vous faut §f70 Unios§c, vous avez §f23§c.");
        // Right click (button 1) sells one back at 3: 23 + 3 = 26; shift right then sells ten for
        // 30: 26 + 30 = 56.
        has(run("click 1 1"), "§aVendu : §f×1 Diamond §apour §f3 Unios§a. Solde : §f26 Unios");
        has(run("click 1 1 quick_move"), "§aVendu : §f×10 Diamond §apour §f30 Unios§a. Solde : §f56 Unios");
        // Eleven bought and eleven sold leave no diamond in the inventory.
        assertFalse(run("inv").contains("diamond"));
        has(run("click 1 1"), "§cVous n'avez pas §fDiamond §cdans votre inventaire.");
        host.run("as Op2");
        // A buyback price of 0 switches selling off for that article.
        has(run("/eco shop setsell outils 0 0"), "§eRachat désactivé pour l'article #0 dans §foutils.");
        host.run("as Shopper");
        host.run("/shop");
        host.run("click 1");
        has(run("click 1 1"), "§cCet article n'est pas racheté par le shop.");
        host.run("as Op2");
        // Deleting the only article leaves index 0 empty, so the repeat fails; deleting the
        // category twice behaves the same way.
        has(run("/eco shop delitem outils 0"), "§aArticle #0 supprimé de §foutils");
        has(run("/eco shop delitem outils 0"), "§cIndex ou catégorie invalide.");
        has(run("/eco shop delcat outils"), "§aCatégorie §foutils §asupprimée.");
        has(run("/eco shop delcat outils"), "§cCatégorie introuvable.");
    }

    @Test
    void auctionListBuyAndCancel() {
        host.run("join Seller");
        host.run("join Buyer");
        host.run("as Admin");
        // 150 is enough for the iron at 100 but, afterwards, not for the gold at 60.
        host.run("/eco definir Buyer 150");
        host.run("as Seller");
        host.run("give iron_ingot 3");
        // /ah vendre lists the stack in hand at the given price and removes it from the inventory.
        has(run("/ah vendre 100"), "§aAnnonce créée : §fIron Ingot §aà §f100 Unios §a(ID #");
        assertFalse(run("inv").contains("iron_ingot"));
        host.run("give gold_ingot 2");
        host.run("/ah vendre 60");
        host.run("give emerald 1");
        host.run("/ah vendre 5");
        // Three listings now exist: iron at 100, gold at 60 and emerald at 5.
        has(run("sidebar"), "AH : 3 annonces");
        // The line counts the saved listings when the server starts again.
        CivScoreboard.init(host.server);
        has(run("sidebar"), "AH : 3 annonces");
        host.run("as Buyer");
        host.run("/ah");
        has(run("menu"), "§d§lHôtel des Ventes §7(3 annonce(s))", "1: minecraft:iron_ingot x3 \"Iron Ingot\"", "§6Vendeur : §fSeller", "§aClic gauche §f→ Acheter");
        // The sale pays the seller directly: Buyer 150 - 100 = 50, Seller 0 + 100 = 100, as the
        // sidebar confirms below.
        has(run("click 1"), "[Seller] §aBuyer §aa acheté §fIron Ingot §apour §f100 Unios", "[Buyer] §aAchat réussi : §fIron Ingot §apour §f100 Unios§a. Solde : §f50 Unios");
        has(run("inv"), "minecraft:iron_ingot x3");
        // With the iron sold, slot 1 now holds the gold at 60, more than Buyer's 50.
        has(run("click 1"), "§cSolde insuffisant. Il vous faut §f60 Unios§c.");
        has(run("sidebar"), "§fSeller : §e100 Unios", "§fBuyer : §e50 Unios", "AH : 2 annonces");
        host.run("as Seller");
        host.run("/ah");
        // Slot 50 of the auction menu opens the seller's own listings.
        host.run("click 50");
        has(run("menu"), "§d§lMes annonces §7(2)", "1: minecraft:gold_ingot x2");
        // Withdrawing a listing puts the gold stack back in the seller's inventory.
        has(run("click 1"), "§eVotre annonce §fGold Ingot §ea été retirée.", "retirée avec succès.");
        has(run("inv"), "minecraft:gold_ingot x2");
        // The emerald is the last listing left; its ID is cut out of the menu text for the admin
        // cancel.
        String id = run("menu").replaceAll("(?s).*§7Annonce #(\\d+).*", "$1");
        host.run("close");
        host.run("as Admin");
        // An admin cancel informs the seller as well as the admin; the same ID cancelled again is
        // not found.
        has(run("/eco ah cancel " + id), "[Seller] §eVotre annonce §fEmerald §ea été retirée.", "[Admin] §eAnnonce #" + id + " retirée avec succès.");
        has(run("/eco ah cancel " + id), "§cAnnonce introuvable.");
        has(run("sidebar"), "AH : 0 annonce");
    }

    @Test
    void resourceGuisForPlayersAndAdmins() throws Exception {
        host.run("join Res");
        has(run("/ressources admin"), "Unknown or incomplete command");
        host.run("as Admin");
        host.run("/ressources admin");
        has(run("menu"), "§c§lAdmin Ressources §7(1/1)", "49: minecraft:writable_book x1 \"§a+ Créer ressource\"");
        // These clicks create and edit resources in the admin menu; the resulting list shows
        // resource_1 at quantity 10 and no resource_2.
        host.run("click 49");
        host.run("click 49");
        host.run("click 1");
        host.run("click 1");
        host.run("click 1 1");
        host.run("click 2 0 quick_move");
        String menu = run("menu");
        has(menu, "1: minecraft:barrel x1 \"§fRessource 1\" | §7ID: §fresource_1 | §7Quantité: §e10");
        assertFalse(menu.contains("resource_2"), menu);
        // The malformed file read at start is kept aside before the first save replaces it.
        has(Files.readString(run.resolve("config/civilisation/resources.json.bak")), "\"bois\"");
        host.run("as Res");
        host.run("/ressources");
        // The player view lists the same resource with a chest icon, where the admin view uses a
        // barrel.
        has(run("menu"), "§6§lRessources §7(1/1)", "1: minecraft:chest x1 \"§fRessource 1\" | §7ID: §fresource_1 | §7Quantité: §e10");
    }
}
