/*
 * Runs a player-owned soldier mob whose nine-slot inventory is the only store of its gear and
 * food. Each server tick, aiStep copies the gear into the equipment slots, lowers hunger, eats
 * from the food slots and applies starvation damage. Patrol settings live in plain fields, and
 * only the mode's name is pushed to clients through synced data. A right click by the owner or a
 * permitted player opens SoldierMenu over the same inventory. On death tickDeath drops the
 * inventory, and the NBT methods save and restore all of this state.
 */
package com.belletra.civilisation.soldier;

import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Soldat :
 *  • Inventaire (9 slots : tête, torse, pantalon, bottes, main, 4 food)
 *  • Combat au corps-à-corps (armure + arme équipées)
 *  • Patrouille AROUND (centre + rayon), AROUND_TOWER (autour de la tour) et ZONE_BOX (boîte définie par le territoire)
 *  • Défend le territoire
 *  • Famine (se nourrit tout seul) + saignement (perd de la vie si faim à 0)
 *  • Menu GUI (équiper / nourrir / choisir la patrouille)
 */
public class SoldierEntity extends PathfinderMob implements MenuProvider {

    // ===== Données synchronisées =====
    private static final EntityDataAccessor<Integer> DATA_HUNGER =
            SynchedEntityData.defineId(SoldierEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_RANK =
            SynchedEntityData.defineId(SoldierEntity.class, EntityDataSerializers.INT);
    /**
     * Holds the patrol mode as its enum name because the patrolMode field itself is not
     * synchronised; clients read it back through getPatrolModeSynced.
     */
    private static final EntityDataAccessor<String> DATA_PATROL =
            SynchedEntityData.defineId(SoldierEntity.class, EntityDataSerializers.STRING);

    // ===== Disposition de l'inventaire =====
    public static final int SLOT_HEAD  = 0;
    public static final int SLOT_CHEST = 1;
    public static final int SLOT_LEGS  = 2;
    public static final int SLOT_FEET  = 3;
    public static final int SLOT_MAIN  = 4;
    public static final int FOOD_START = 5;
    public static final int FOOD_END   = 9;       // exclusive
    /**
     * INV_SIZE equals FOOD_END, and SoldierMenu relies on it both to add exactly this many soldier
     * slots first and to split its slot indices at this value.
     */
    public static final int INV_SIZE   = 9;

    /**
     * Gear and food are held only here: the server-side SoldierMenu binds its slots to this same
     * container, and aiStep copies the first five slots into the equipment slots.
     */
    public final SimpleContainer inventory = new SimpleContainer(INV_SIZE);

    /**
     * Null until setOwner is called; while null, any player can open the menu and press its patrol
     * buttons.
     */
    private UUID ownerUuid;
    private String ownerTeam;

    /**
     * Tick counters for hunger decay and starvation damage; neither is saved, so both restart from
     * zero after a reload.
     */
    private int hungerTickAcc = 0;
    private int ouchTickAcc = 0;

    private double baseAttack = 4.0;

    // ===== État de patrouille =====
    private PatrolMode patrolMode = PatrolMode.NONE;
    private net.minecraft.core.BlockPos patrolCenter;
    /**
     * Used by AROUND and AROUND_TOWER; the setters clamp it to 3..80, but a value read from a save
     * is taken as is.
     */
    private int patrolRadius = 12;
    private String territoryId;          // zone où le soldat défend / patrouille

    public SoldierEntity(EntityType<? extends SoldierEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Starting values before applyStats; armour starts at 0 and rises from equipped pieces once
     * aiStep copies them into the equipment slots.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3);
    }

    /**
     * Defaults for a freshly spawned soldier: hunger 100 (full), rank 1, no patrol.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_HUNGER, 100);
        b.define(DATA_RANK, 1);
        b.define(DATA_PATROL, PatrolMode.NONE.name());
    }

    public PatrolMode getPatrolModeSynced() {
        return PatrolMode.fromName(this.entityData.get(DATA_PATROL));
    }

    /**
     * Lower numbers win when goals compete, so floating and melee attack come before staying in
     * the zone, patrolling and idle wandering. Among targets, a recent attacker comes before
     * territory defence, which comes before any nearby Enemy.
     */
    @Override
    protected void registerGoals() {
        this.goalSelector.addGoal(1, new FloatGoal(this));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.10D, true));
        this.goalSelector.addGoal(3, new StayInZoneGoal(this));
        this.goalSelector.addGoal(5, new PatrolGoal(this));
        this.goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 0.7D));
        this.goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));

        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new DefendTerritoryGoal(this));
        // Looks for Enemy mobs with a random interval of 5, needing line of sight but not a
        // reachable path.
        this.targetSelector.addGoal(3, new NearestAttackableTargetGoal<>(
                this, Mob.class, 5, true, false,
                e -> e instanceof net.minecraft.world.entity.monster.Enemy));
    }

    // ===== Config & propriété =====
    public void applyStats(SoldierStats s) {
        // Maximum health is set before health because setHealth clamps to the current maximum; in
        // the other order, raising the maximum from 20 to 40 would leave health at 20.
        this.getAttribute(Attributes.MAX_HEALTH).setBaseValue(s.maxHealth);
        this.setHealth((float) s.maxHealth);
        this.getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(s.attackDamage);
        this.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(s.movementSpeed);
        this.getAttribute(Attributes.ARMOR).setBaseValue(s.armor);
        this.baseAttack = s.attackDamage;
        this.entityData.set(DATA_RANK, s.rank);
        this.setCustomName(net.minecraft.network.chat.Component.literal(s.tierLabel() + " §r§f" + s.name));
        this.setCustomNameVisible(true);
    }

    public void setOwner(Player p) {
        this.ownerUuid = p.getUUID();
        // The team is looked up by profile name. If the manager is null or throws, ownerTeam keeps
        // its previous value and only the UUID changes.
        try {
            var tm = com.belletra.civilisation.CivilisationMod.getTerritoryManager();
            if (tm != null) {
                this.ownerTeam = tm.getPlayerTeam(p.getGameProfile().getName());
            }
        } catch (Throwable ignored) {}
    }

    public UUID getOwnerUuid() { return ownerUuid; }
    public String getOwnerTeam() { return ownerTeam; }
    public int getHunger() { return this.entityData.get(DATA_HUNGER); }
    public int getRank() { return this.entityData.get(DATA_RANK); }

    public PatrolMode getPatrolMode() { return patrolMode; }
    /** Centre effectif : pour AROUND_TOWER, suit la tour du territoire. */
    public net.minecraft.core.BlockPos getPatrolCenter() {
        // In AROUND_TOWER the centre follows the tower's current position. If the zone or tower is
        // not found, or in any other mode, the stored centre is returned; setPatrolAroundTower
        // never sets it, so it may be null or an older AROUND centre.
        if (patrolMode == PatrolMode.AROUND_TOWER && territoryId != null) {
            var tm = com.belletra.civilisation.CivilisationMod.getTerritoryManager();
            if (tm != null) {
                var z = com.belletra.civilisation.territory.TerritoryManager.Zone.find(tm, territoryId);
                if (z != null && z.hasTower()) return net.minecraft.core.BlockPos.containing(z.towerX, z.towerY, z.towerZ);
            }
        }
        return patrolCenter;
    }
    public int getPatrolRadius() { return patrolRadius; }
    public String getTerritoryId() { return territoryId; }

    public void setPatrolAround(net.minecraft.core.BlockPos center, int radius) {
        this.patrolMode = PatrolMode.AROUND;
        this.patrolCenter = center;
        // Clamp example: a radius of 100 becomes 80, and a radius of 1 becomes 3.
        this.patrolRadius = Math.max(3, Math.min(80, radius));
        syncPatrol();
    }
    /** Patrouille autour de la TOUR du territoire (centre suivi dynamiquement). */
    public void setPatrolAroundTower(String zoneId, int radius) {
        this.patrolMode = PatrolMode.AROUND_TOWER;
        this.territoryId = zoneId;
        this.patrolRadius = Math.max(3, Math.min(80, radius));
        syncPatrol();
    }
    public void setPatrolZoneBox(String zoneId) {
        // Radius and stored centre are left unchanged here.
        this.patrolMode = PatrolMode.ZONE_BOX;
        this.territoryId = zoneId;
        syncPatrol();
    }
    public void stopPatrol() {
        // Stopping navigation drops the current path at once rather than letting the soldier keep
        // walking toward an old patrol point.
        this.patrolMode = PatrolMode.NONE;
        this.patrolCenter = null;
        this.getNavigation().stop();
        syncPatrol();
    }
    private void syncPatrol() {
        // Synced data is written only on the server; a client-side call changes the local field
        // but leaves DATA_PATROL alone.
        if (!level().isClientSide) this.entityData.set(DATA_PATROL, patrolMode.name());
    }

    public void setTerritory(String zoneId) { this.territoryId = zoneId; }

    public void setHunger(int h) {
        // Hunger is kept in 0..100: 30 + 50 is stored as 80, while 90 + 30 is stored as 100 and -5
        // as 0.
        h = Math.max(0, Math.min(100, h));
        this.entityData.set(DATA_HUNGER, h);
    }

    @Override
    public void aiStep() {
        // Everything below runs only on the server; clients see the results through synced data
        // and equipment updates.
        super.aiStep();
        if (level().isClientSide) return;

        // Appliquer le visuel d'équipement depuis l'inventaire
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD,  inventory.getItem(SLOT_HEAD));
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.CHEST, inventory.getItem(SLOT_CHEST));
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.LEGS,  inventory.getItem(SLOT_LEGS));
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.FEET,  inventory.getItem(SLOT_FEET));
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, inventory.getItem(SLOT_MAIN));

        // Faim : -1 / 30s
        hungerTickAcc++;
        // At 20 ticks per second, one hunger point is lost every 600 ticks (30 s), so 100 points
        // last about 50 minutes without food.
        if (hungerTickAcc >= 20 * 30) {
            hungerTickAcc = 0;
            int h = getHunger();
            if (h > 0) setHunger(h - 1);
        }

        // Auto-manger depuis l'inventaire
        if (getHunger() < 40 || (getHealth() < getMaxHealth() - 1f)) tryEatFood();

        // Famine = dégâts
        if (getHunger() == 0) {
            ouchTickAcc++;
            if (ouchTickAcc >= 40 * 2) {
                ouchTickAcc = 0;
                this.hurt(this.damageSources().starve(), 1f);
            }
        } else {
            ouchTickAcc = 0;
        }
    }

    private void tryEatFood() {
        // Slots 5 to 8 are tried in order and the first stack with the food component is eaten;
        // other items in these slots are skipped.
        for (int i = FOOD_START; i < FOOD_END; i++) {
            ItemStack st = inventory.getItem(i);
            if (st.isEmpty()) continue;
            FoodProperties fp = st.get(DataComponents.FOOD);
            if (fp != null) {
                // Hunger gain is nutrition × 5, capped at 50: nutrition 6 gives 30, while
                // nutrition 12 would give 60 and is cut to 50. Health is healed by the raw
                // nutrition value.
                int gain = fp.nutrition() * 5;
                setHunger(getHunger() + Math.min(50, gain));
                if (getHealth() < getMaxHealth()) this.heal(fp.nutrition());
                st.shrink(1);
                // setItem after shrink marks the container changed, so the reduced or emptied
                // stack is saved and shown in any open menu.
                inventory.setItem(i, st);
                playSound(net.minecraft.sounds.SoundEvents.GENERIC_EAT, 0.8f, 1f);
                return;
            }
        }
    }

    // ===== Interaction (clic droit → GUI) =====
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Non-owners are refused unless they have permission level 2. SUCCESS is returned on both
        // sides, so the click is consumed even when refused.
        if (!level().isClientSide && player instanceof ServerPlayer sp) {
            if (ownerUuid != null && !ownerUuid.equals(player.getUUID()) && !player.hasPermissions(2)) {
                player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cTu n'es pas le propriétaire de ce soldat."));
                return InteractionResult.SUCCESS;
            }
            // SoldierMenu's buffer constructor reads this entity id on the client to find this
            // soldier.
            sp.openMenu(this, buf -> buf.writeInt(this.getId()));
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public net.minecraft.network.chat.Component getDisplayName() {
        // Used as the menu title; falls back to a fixed label when applyStats has not set a custom
        // name.
        net.minecraft.network.chat.Component n = getCustomName();
        return n != null ? n : net.minecraft.network.chat.Component.literal("Soldat");
    }

    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id, Inventory pInv, Player p) {
        return new SoldierMenu(id, pInv, this);
    }

    /**
     * Never despawns with distance, so soldiers stay in the world when players move away.
     */
    @Override
    public boolean removeWhenFarAway(double d) { return false; }

    /**
     * The equipment slots only mirror the inventory, which tickDeath drops itself. Dropping them
     * here, or by chance as mob gear in dropCustomDeathLoot, would duplicate the armour and weapon.
     */
    @Override
    protected void dropEquipment() { /* on drop manuellement l'inventaire */ }

    @Override
    protected void dropCustomDeathLoot(net.minecraft.server.level.ServerLevel level,
                                       net.minecraft.world.damagesource.DamageSource source, boolean recentlyHit) { }

    /**
     * The inventory is dropped as copies and then cleared together with every equipment slot, so
     * nothing remains to be dropped a second time. discard then removes the body right after the
     * parent death tick.
     */
    @Override
    protected void tickDeath() {
        // Drop l'inventaire
        for (int i = 0; i < INV_SIZE; i++) {
            ItemStack s = inventory.getItem(i);
            if (!s.isEmpty()) this.spawnAtLocation(s.copy());
        }
        inventory.clearContent();
        for (var es : net.minecraft.world.entity.EquipmentSlot.values()) {
            this.setItemSlot(es, ItemStack.EMPTY);
        }
        super.tickDeath();
        this.discard();
    }

    // ===== Sérialisation =====
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only non-empty slots are written, each with its slot index and the item encoded through
        // the registry access.
        super.addAdditionalSaveData(tag);
        tag.putInt("Hunger", getHunger());
        tag.putInt("Rank", getRank());
        if (ownerUuid != null) tag.putUUID("Owner", ownerUuid);
        if (ownerTeam != null) tag.putString("OwnerTeam", ownerTeam);
        tag.putString("PatrolMode", patrolMode.name());
        tag.putInt("PatrolRadius", patrolRadius);
        // Only the stored centre is saved; the AROUND_TOWER centre is recomputed from the zone
        // each time it is read.
        if (patrolCenter != null) {
            tag.putInt("PatrolCx", patrolCenter.getX());
            tag.putInt("PatrolCy", patrolCenter.getY());
            tag.putInt("PatrolCz", patrolCenter.getZ());
        }
        if (territoryId != null) tag.putString("Territory", territoryId);

        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < INV_SIZE; i++) {
            ItemStack s = inventory.getItem(i);
            if (!s.isEmpty()) {
                CompoundTag t = new CompoundTag();
                t.putInt("Slot", i);
                net.minecraft.nbt.Tag itemTag = s.save(this.registryAccess(), new CompoundTag());
                t.put("Item", itemTag);
                list.add(t);
            }
        }
        tag.put("Inv", list);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Hunger goes through setHunger, so saved values outside 0..100 are clamped.
        setHunger(tag.getInt("Hunger"));
        this.entityData.set(DATA_RANK, tag.getInt("Rank"));
        if (tag.hasUUID("Owner")) ownerUuid = tag.getUUID("Owner");
        if (tag.contains("OwnerTeam")) ownerTeam = tag.getString("OwnerTeam");
        if (tag.contains("PatrolMode")) patrolMode = PatrolMode.fromName(tag.getString("PatrolMode"));
        // syncPatrol runs right after the mode is read so that clients receive the loaded mode.
        syncPatrol();
        if (tag.contains("PatrolRadius")) patrolRadius = tag.getInt("PatrolRadius");
        if (tag.contains("PatrolCx")) {
            patrolCenter = new net.minecraft.core.BlockPos(tag.getInt("PatrolCx"), tag.getInt("PatrolCy"), tag.getInt("PatrolCz"));
        }
        if (tag.contains("Territory")) territoryId = tag.getString("Territory");

        // Only compound entries are read. A list stored with another type reads as empty.
        net.minecraft.nbt.ListTag list = tag.getList("Inv", net.minecraft.nbt.Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            int slot = t.getInt("Slot");
            // An entry without an Item key is parsed as though the item were stored directly in
            // the entry.
            net.minecraft.nbt.Tag itemTag = t.contains("Item") ? t.get("Item") : t;
            ItemStack s = itemTag != null
                    ? ItemStack.parse(this.registryAccess(), itemTag).orElse(ItemStack.EMPTY)
                    : ItemStack.EMPTY;
            // Out-of-range slots and items that fail to parse are skipped; slots absent from the
            // list keep whatever the container already holds.
            if (slot >= 0 && slot < INV_SIZE && !s.isEmpty()) inventory.setItem(slot, s);
        }
    }
}
