// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/** Type, level, id, UUID, position, rotation, name, tags and NeoForge's persistent data. */
public abstract class Entity {
    private static int nextId = 1;

    private final EntityType<?> type;
    private Level level;
    private int id = nextId++;
    protected UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private boolean removed;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private boolean invulnerable, shiftKeyDown;
    private CompoundTag persistentData = new CompoundTag();
    private int remainingFireTicks;
    public int tickCount;
    protected final SynchedEntityData entityData;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) { }
    public DamageSources damageSources() { return new DamageSources(); }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    /** Sounds are not played: there is no client to hear them. */
    public void playSound(SoundEvent sound, float volume, float pitch) { }
    /** A right-click on the entity; mobs answer through mobInteract. */
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    /** Drops the stack as an item entity where this entity stands. */
    public ItemEntity spawnAtLocation(ItemStack stack) {
        if (stack.isEmpty() || level == null) return null;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        level.addFreshEntity(item);
        return item;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    /**
     * Always gives RegistryAccess.EMPTY in this stub. Minecraft's Entity returns its level's
     * registry access.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    /** The horizontal facing of the yaw. */
    public Direction getDirection() { return Direction.values()[Math.floorMod(Math.round(yRot / 90f), 4)]; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x, dy = this.y - y, dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }
    /**
     * The box is a fixed 0.6 by 1.8 block shape for every type in this stub. Minecraft sizes it
     * from the entity type's dimensions.
     */
    public AABB getBoundingBox() { return new AABB(x - 0.3, y, z - 0.3, x + 0.3, y + 1.8, z + 0.3); }

    public Component getName() { return customName != null ? customName : type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public Component getCustomName() { return customName; }
    public void setCustomName(Component name) { this.customName = name; }
    /**
     * The flag is dropped here. Minecraft keeps it in synched entity data and saves it.
     */
    public void setCustomNameVisible(boolean visible) { }
    public void sendSystemMessage(Component message) { }

    public void setNoGravity(boolean noGravity) { }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public void setSilent(boolean silent) { }
    public void setShiftKeyDown(boolean down) { this.shiftKeyDown = down; }
    public boolean isCrouching() { return shiftKeyDown; }

    public Set<String> getTags() { return tags; }
    public boolean addTag(String tag) { return tags.add(tag); }

    /** NeoForge's per-entity data, saved with the entity. */
    public CompoundTag getPersistentData() { return persistentData; }

    public boolean isAlive() { return !removed; }
    public boolean isRemoved() { return removed; }

    public void discard() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }

    public void tick() {
        // Only the tick counter and the fire countdown advance here. Minecraft's Entity also runs
        // its base tick, such as fire damage and fluid handling.
        tickCount++;
        if (remainingFireTicks > 0) remainingFireTicks--;
    }

    public boolean save(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        tag.put("Pos", pos);
        tag.putFloat("YRot", yRot);
        tag.putFloat("XRot", xRot);
        tag.putUUID("UUID", uuid);
        // Only the name's plain string is written here, and load reads it back as a literal.
        // Styling is lost, whereas Minecraft stores the component as JSON.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.put("Tags", list);
        }
        tag.put("NeoForgeData", persistentData.copy());
        addAdditionalSaveData(tag);
        return true;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        if (pos.size() == 3) setPos(pos.getDouble(0),
                pos.getDouble(1),
                pos.getDouble(2));
        yRot = tag.getFloat("YRot");
        xRot = tag.getFloat("XRot");
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("CustomName")) customName = Component.literal(tag.getString("CustomName"));
        for (Tag t : tag.getList("Tags", Tag.TAG_STRING)) tags.add(t.getAsString());
        persistentData = tag.getCompound("NeoForgeData").copy();
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) { }

    protected void readAdditionalSaveData(CompoundTag tag) { }

    @Override public String toString() { return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + "]"; }
}
