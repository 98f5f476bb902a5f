// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A player: profile, inventory (the main hand is its selected hotbar slot) and the open menu. */
public abstract class Player extends LivingEntity {
    public static final EntityType<Player> TYPE = new EntityType<>((t, l) -> null);
    /** The sub-tag of the persistent data that the game copies onto the new player after a death. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private final Abilities abilities = new Abilities();
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    protected Player(Level level, GameProfile gameProfile) {
        super(TYPE, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }

    /** Points fill the current level's bar, then the next level's; each level needs more points than the one before. */
    public void giveExperiencePoints(int points) {
        totalExperience += points;
        int inLevel = Math.round(experienceProgress * getXpNeededForNextLevel()) + points;
        while (inLevel >= getXpNeededForNextLevel()) {
            inLevel -= getXpNeededForNextLevel();
            experienceLevel++;
        }
        experienceProgress = (float) inLevel / getXpNeededForNextLevel();
    }

    public void giveExperienceLevels(int levels) {
        // Only the level is clamped at 0 here; when the level would go negative, Minecraft also
        // sets the progress and the total to 0.
        experienceLevel = Math.max(0, experienceLevel + levels);
    }

    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    /** A dead player stays until it respawns. */
    @Override
    protected void tickDeath() { }
    /**
     * Fixed to false in this stub; in Minecraft these follow the player's game mode.
     */
    public boolean isCreative() { return false; }
    public boolean isSpectator() { return false; }
    public abstract boolean hasPermissions(int level);

    @Override
    public Component getName() { return Component.literal(gameProfile.getName()); }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.ordinal() - 2);
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.ordinal() - 2, stack);
        }
    }

    /** Puts the stack on the ground at the player's feet. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getY(), getZ(), stack.copy());
        level().addFreshEntity(entity);
        stack.setCount(0);
        return entity;
    }

    /** The inventory and experience are saved with the player. */
    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).isEmpty()) continue;
            net.minecraft.nbt.CompoundTag item = (net.minecraft.nbt.CompoundTag) inventory.getItem(i).save(registryAccess());
            // Slot is the flat index 0..40 here, whereas Minecraft saves armour slots from 100 and
            // the off hand at 150.
            item.putByte("Slot", (byte) i);
            list.add(item);
        }
        tag.put("Inventory", list);
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        tag.putFloat("XpP", experienceProgress);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        net.minecraft.nbt.ListTag list = tag.getList("Inventory", net.minecraft.nbt.Tag.TAG_COMPOUND);
        // Unlike Minecraft, the inventory is not cleared before loading, so slots missing from the
        // list keep what they held.
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag item = list.getCompound(i);
            inventory.setItem(item.getByte("Slot"), ItemStack.parseOptional(registryAccess(), item));
        }
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        experienceProgress = tag.getFloat("XpP");
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }
}
