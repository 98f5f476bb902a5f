/*
 * Drives soldier recruitment, deployment, configuration, the right-click equipment screen, death
 * drops and target choice through a console-run server, checking both the command output and the
 * entity state. One server is started for the whole class and kept in the shared host field. Each
 * test joins its own players at separate coordinates, so the bounding-box search in soldierNear
 * only finds that test's soldiers. Tests mix plain host.run commands with the inherited run and
 * has helpers, which check returned text for expected fragments.
 */
package com.belletra.civilisation.soldier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belletra.civilisation.CivilisationTest;
import com.belletra.civilisation.CivilisationMod;
import com.belletra.civilisation.territory.TerritoryManager;
import java.nio.file.Files;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.ConsoleServer;

/** Soldiers and /civmilitaire through the console; each test uses its own players, far apart. */
class SoldierJobsTest extends CivilisationTest {

    @BeforeAll
    static void boot() throws Exception {
        // A fresh temporary directory gives the server no earlier world or config.
        host = ConsoleServer.start(Files.createTempDirectory("run"));
    }

    /** The current player, moved to x 64 z. */
    static ServerPlayer at(String join, int x, int z) {
        // The returned player is whatever currentPlayer reports after the join, so callers rely on
        // join making the named player the current one.
        host.run("join " + join);
        host.run("tp " + x + " 64 " + z);
        return host.currentPlayer();
    }

    static SoldierEntity soldierNear(ServerPlayer p) {
        // Searches three blocks around the player and takes the first soldier found; with none
        // nearby, get(0) throws.
        return p.level().getEntitiesOfClass(SoldierEntity.class, p.getBoundingBox().inflate(3)).get(0);
    }

    @Test
    void recruitDeployConfigAndTerritory() {
        // Bob has no balance, so his recruit attempt is refused with "(tu as 0)" and his reserve
        // stays empty, as checked further down.
        ServerPlayer bob = at("Bob", 90, 90);
        host.run("/civmilitaire recruit");
        has(run("press #0"), "[Bob] §cIl te faut ", "(tu as 0).");
        ServerPlayer alice = at("Alice op", 100, 100);
        // 5000 Unios covers the offer; the sidebar then shows 5000 minus its price, for example
        // 3800 for a price of 1200.
        host.run("/eco ajouter Alice 5000");
        host.run("/civmilitaire recruit");
        has(run("screen"), "RecruitScreen \"Recrutement\"", "RECRUTEMENT MILITAIRE", "#3 Button");
        // The price and stats come from the open menu's first candidate, so the assertions do not
        // depend on how candidates are generated.
        SoldierStats offer = ((RecruitMenu) alice.containerMenu).candidates.get(0);
        has(run("press #0"), "§arecruté pour §6" + offer.price + " Unios. §7Utilise §f/civmilitaire spawn");
        has(run("sidebar"), "§fAlice : §e" + (5000 - offer.price) + " Unios");
        SoldierStorageData store = SoldierStorageData.get(alice.getServer());
        assertEquals(offer.name, store.reserveOf(alice.getUUID()).get(0).name);
        assertTrue(store.reserveOf(bob.getUUID()).isEmpty());

        host.run("/civmilitaire spawn");
        has(run("screen"), "ReserveScreen \"Réserve\"", "§71 en attente", offer.name);
        // Deploying moves the soldier from the reserve into the world, which is why the reserve is
        // empty afterwards.
        has(run("press Sortir →"), "§aest sorti de la réserve");
        SoldierEntity soldier = soldierNear(alice);
        assertEquals(offer.maxHealth, soldier.getMaxHealth(), 1e-6);
        assertEquals(alice.getUUID(), soldier.getOwnerUuid());
        assertTrue(soldier.getName().getString().endsWith(offer.name));
        assertTrue(store.reserveOf(alice.getUUID()).isEmpty());

        host.run("/civmilitaire config");
        has(run("screen"), "ConfigScreen \"Soldats\"", offer.name);
        has(run("press ◯"), "§a→ AROUND");
        // The tower mode needs a territory, so the press fails and the mode stays AROUND.
        has(run("press 🏰"), "§cAttribue un territoire d'abord : /civmilitaire territory set <zone>");
        assertEquals(PatrolMode.AROUND, soldier.getPatrolMode());
        has(run("/civmilitaire territory set fort"), "§cZone introuvable.");
        // pos1 is taken at Alice's spot at 100 64 100 and pos2 at 120 70 120; the tower is placed
        // at 120 70 120, which becomes the patrol centre checked below.
        host.run("/territoire admin pos1");
        host.run("tp 120 70 120");
        host.run("/territoire admin pos2");
        host.run("/territoire admin zone creer fort militaire iron_ingot Fort");
        host.run("/territoire admin zone tour fort");
        // "FORT" in upper case still finds the zone created as "fort", and the soldier stores the
        // lower-case id.
        has(run("/civmilitaire territory set FORT"), "§a✓ Territoire §fFort §aattribué à §f1 §asoldat(s).");
        assertEquals("fort", soldier.getTerritoryId());
        host.run("/civmilitaire config");
        has(run("press 🏰"), "§a→ AROUND_TOWER");
        assertEquals(new BlockPos(120, 70, 120), soldier.getPatrolCenter());
    }

    @Test
    void rightClickGuiEquipsFeedsAndPatrols() {
        ServerPlayer gina = at("Gina", 300, 300);
        // The soldier is spawned and given an owner directly, skipping recruitment.
        host.run("spawn civilisation:soldier 300 64 300");
        SoldierEntity soldier = soldierNear(gina);
        soldier.setOwner(gina);
        at("Hugo", 300, 301);
        // Hugo stands next to the soldier but does not own it, so the screen does not open for
        // him.
        has(run("interact " + soldier.getId()), "[Hugo] §cTu n'es pas le propriétaire de ce soldat.");
        host.run("as Gina");
        host.run("interact " + soldier.getId());
        has(run("screen"), "SoldierScreen", "Patrouille actuelle : §fNONE");
        // A new ArmorItem instance, so assertSame later proves that this exact item reached the
        // head slot.
        ArmorItem helmet = new ArmorItem(EquipmentSlot.HEAD, new Item.Properties());
        gina.getInventory().setItem(0, new ItemStack(helmet));
        host.run("give diamond_sword");
        host.run("give bread 3");
        // The helmet is picked up and tried on soldier slots 1 and 4, which both refuse it; slot 0
        // then accepts it.
        host.run("click 36");
        host.run("click 1");
        host.run("click 4");
        assertTrue(soldier.inventory.getItem(1).isEmpty() && soldier.inventory.getItem(4).isEmpty());
        host.run("click 0");
        // Shift-clicks send the sword and the bread to their own slots without choosing a slot.
        host.run("click 37 0 quick_move");
        host.run("click 38 0 quick_move");
        host.run("tick");
        assertSame(helmet, soldier.getItemBySlot(EquipmentSlot.HEAD).getItem());
        assertSame(Items.DIAMOND_SWORD, soldier.getMainHandItem().getItem());
        assertEquals(3, soldier.inventory.getItem(SoldierEntity.FOOD_START).getCount());
        // From hunger 30, three ticks eat one bread: hunger becomes 55 and the stack goes from 3
        // to 2.
        soldier.setHunger(30);
        host.run("tick 3");
        assertEquals(55, soldier.getHunger());
        assertEquals(2, soldier.inventory.getItem(SoldierEntity.FOOD_START).getCount());
        has(run("press ◯"), "§a✓ Mode patrouille : AROUND");
        has(run("screen"), "Patrouille actuelle : §fAROUND");
        has(run("press ⛶"), "§cAttribue d'abord un territoire : /civmilitaire territory set <zone>");
        has(run("press ⏸"), "§a✓ Mode patrouille : NONE");
    }

    @Test
    void aKilledSoldierDropsItsGearOnce() {
        ServerPlayer kim = at("Kim", 700, 700);
        List<Item> gear = List.of(Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS, Items.DIAMOND_SWORD);
        // Each round spawns a soldier at the same spot, gives it five items, then ticks, kills it
        // and ticks again so the drops appear; 40 rounds should leave exactly 40 × 5 = 200 item
        // entities.
        for (int n = 0; n < 40; n++) {
            host.run("spawn civilisation:soldier 700 64 700");
            SoldierEntity soldier = soldierNear(kim);
            for (int i = 0; i < gear.size(); i++) soldier.inventory.setItem(i, new ItemStack(gear.get(i)));
            run("tick", "kill " + soldier.getId(), "tick");
        }
        // Five items for each soldier: a worn item also dropped by chance as mob gear would be one more.
        assertEquals(200, kim.level().getEntitiesOfClass(ItemEntity.class, kim.getBoundingBox().inflate(16)).size());
    }

    @Test
    void defenceSparesOwnerAllyAndMerchantButTargetsEnemies() {
        TerritoryManager tm = CivilisationMod.getTerritoryManager();
        // Rouge (Ivy) and Bleu (Jack) become allies, so Jack must not be targeted.
        tm.createTeam("Rouge", "Ivy");
        tm.createTeam("Bleu", "Jack");
        tm.inviteAlliance("Rouge", "Bleu", "coequipier");
        tm.acceptAlliance("Bleu");
        ServerPlayer ivy = at("Ivy", 500, 500);
        host.run("spawn civilisation:soldier 500 64 500");
        SoldierEntity soldier = soldierNear(ivy);
        soldier.setOwner(ivy);
        // A patrol radius of 12 around the spawn point covers Jack, the merchant and the zombie,
        // which are all within five blocks.
        soldier.setPatrolAround(soldier.blockPosition(), 12);
        at("Jack", 503, 500);
        host.run("spawn civilisation:merchant 501 64 502");
        host.run("tick 3");
        // After three ticks the owner, the allied player and the merchant are all still
        // untargeted.
        assertNull(soldier.getTarget());
        host.run("spawn minecraft:zombie 505 64 505");
        host.run("tick");
        LivingEntity target = soldier.getTarget();
        // Only the zombie is hostile, so it is the one picked as target.
        assertEquals("Zombie", target.getName().getString());
    }
}
