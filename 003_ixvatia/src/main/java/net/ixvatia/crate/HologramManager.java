package net.ixvatia.crate;

import java.util.ArrayList;
import java.util.List;

import net.ixvatia.IxvaTia;
import net.ixvatia.util.ItemStackHelper;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Manages TextDisplay holograms that display crate names above linked
 * crate blocks.
 *
 * <p>Tag: {@code "ec_hologram"} on all holograms managed by this mod.
 */
public class HologramManager {

    /** Entity scoreboard tag to mark our holograms. */
    public static final String HOLOGRAM_TAG = "ec_hologram";

    /** Horizontal and vertical scale of the hologram text. */
    private static final float TEXT_SCALE = 2.0f;

    /**
     * The server is used to reach every level for full rebuilds and dimension lookups.
     */
    private final MinecraftServer server;

    public HologramManager(@NotNull MinecraftServer server) {
        this.server = server;
    }

    // =========================================================================
    // Lifecycle
    // =========================================================================

    /**
     * Removes all holograms and creates one for every linked block of every crate.
     */
    public void rebuildAll(@NotNull CrateManager crateManager) {
        // Removing first keeps a reload from stacking duplicate holograms on blocks that were
        // already linked.
        removeAll();
        for (Crate crate : crateManager.getCrates()) {
            for (String posKey : crate.getLinkedPositions()) {
                String[] parts = posKey.split(Crate.POS_SPLIT);
                // This uses the same dimension:x:y:z parsing as CrateManager.tickEffects.
                // Malformed keys are skipped without a message.
                if (parts.length < 4) continue;
                try {
                    String dimId = parts[0];
                    int x = Integer.parseInt(parts[1]);
                    int y = Integer.parseInt(parts[2]);
                    int z = Integer.parseInt(parts[3]);
                    ServerLevel level = getLevelByDimId(dimId);
                    if (level != null) {
                        createHologram(level, new BlockPos(x, y, z), hologramText(crate));
                    }
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    /**
     * Recolours the holograms of rainbow crates. Called on every crate manager tick.
     */
    public void tickRainbow(@NotNull CrateManager crateManager) {
        for (Crate crate : crateManager.getCrates()) {
            if (!crate.isRainbowName()) continue;
            for (String posKey : crate.getLinkedPositions()) {
                String[] parts = posKey.split(Crate.POS_SPLIT);
                ServerLevel level = parts.length < 4 ? null : getLevelByDimId(parts[0]);
                // Malformed keys are skipped, as in rebuildAll.
                if (level == null) continue;
                try {
                    updateHologramText(level, new BlockPos(Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2]), Integer.parseInt(parts[3])), hologramText(crate));
                } catch (NumberFormatException ignored) {}
            }
        }
    }

    /**
     * The crate name as its holograms show it: rainbow, in the chosen colour, or as typed.
     */
    @NotNull
    public String hologramText(@NotNull Crate crate) {
        String plain = ItemStackHelper.colorize(crate.getDisplayName()).replaceAll("§[0-9a-fk-or]", "");
        if (crate.isRainbowName()) return rainbowText(plain, server.getTickCount());
        return crate.getNameColor().isEmpty() ? crate.getDisplayName() : crate.getNameColor() + plain;
    }

    /**
     * Creates a floating TextDisplay hologram above a block position,
     * replacing any existing one there.
     *
     * @param level    server level
     * @param pos      block position
     * @param baseText the crate display name
     */
    public void createHologram(@NotNull ServerLevel level, @NotNull BlockPos pos,
                               @NotNull String baseText) {
        // Remove any existing hologram at this position first
        removeHologramAt(level, pos);

        Display.TextDisplay display = new Display.TextDisplay(
                net.minecraft.world.entity.EntityType.TEXT_DISPLAY, level);

        // Position above the block
        display.moveTo(pos.getX() + 0.5, pos.getY() + 2.2, pos.getZ() + 0.5, 0, 0);

        display.setNoGravity(true);
        display.setInvulnerable(true);
        display.setSilent(true);

        // Tag for identification
        display.addTag(HOLOGRAM_TAG);
        // The position tag ties a hologram to its block, so lookups near a block ignore holograms
        // of neighbouring crates.
        display.addTag(posTag(pos));

        // Round-trip through NBT to set the display properties
        CompoundTag tag = new CompoundTag();
        // Tags must be added before save so they survive the load below. The save also carries
        // position and flags into the tag.
        display.save(tag);

        // Text display properties
        net.minecraft.network.chat.Component txt = net.minecraft.network.chat.Component.literal(ItemStackHelper.colorize(baseText));
        tag.putString("text", net.minecraft.network.chat.Component.Serializer.toJson(txt, level.registryAccess()));
        tag.putString("billboard", "center");
        tag.putInt("interpolation_duration", 2);
        tag.putInt("interpolation_start_delta_ticks", 0);
        // This is the text display's packed ARGB background colour.
        tag.putInt("background", 0x40000000);
        tag.putByte("shadow", (byte) 0);

        // Transformation: identity rotation and translation, scaled text
        CompoundTag transformation = new CompoundTag();
        // The quaternion in x, y, z, w order, 0, 0, 0, 1, means no rotation. The same list is used
        // for both rotations.
        net.minecraft.nbt.ListTag identityQuat = new net.minecraft.nbt.ListTag();
        identityQuat.add(net.minecraft.nbt.FloatTag.valueOf(0f));
        identityQuat.add(net.minecraft.nbt.FloatTag.valueOf(0f));
        identityQuat.add(net.minecraft.nbt.FloatTag.valueOf(0f));
        identityQuat.add(net.minecraft.nbt.FloatTag.valueOf(1f));
        transformation.put("left_rotation", identityQuat);
        transformation.put("right_rotation", identityQuat);

        net.minecraft.nbt.ListTag identityTrans = new net.minecraft.nbt.ListTag();
        identityTrans.add(net.minecraft.nbt.FloatTag.valueOf(0f));
        identityTrans.add(net.minecraft.nbt.FloatTag.valueOf(0f));
        identityTrans.add(net.minecraft.nbt.FloatTag.valueOf(0f));
        transformation.put("translation", identityTrans);

        net.minecraft.nbt.ListTag identityScale = new net.minecraft.nbt.ListTag();
        // X and y take TEXT_SCALE, and z stays 1 because flat text has no depth to scale.
        identityScale.add(net.minecraft.nbt.FloatTag.valueOf(TEXT_SCALE));
        identityScale.add(net.minecraft.nbt.FloatTag.valueOf(TEXT_SCALE));
        identityScale.add(net.minecraft.nbt.FloatTag.valueOf(1f));
        transformation.put("scale", identityScale);
        tag.put("transformation", transformation);

        // Load the modified NBT back into the entity
        display.load(tag);

        // The entity is added only after load, so it enters the world with the configured text and
        // transform.
        level.addFreshEntity(display);
        IxvaTia.LOGGER.debug("[IxvaTia] Hologram (TextDisplay) created at {}", pos);
    }

    /**
     * Updates the text of the hologram at a block position.
     */
    public void updateHologramText(@NotNull ServerLevel level, @NotNull BlockPos pos,
                                   @NotNull String newText) {
        String ptag = posTag(pos);
        for (Display.TextDisplay td : getHologramsNear(level, pos)) {
            if (!td.getTags().contains(ptag)) continue;
            // Save to NBT and update text
            CompoundTag tag = new CompoundTag();
            // Only the text key changes. The rest of the saved state is loaded back unchanged.
            td.save(tag);
            net.minecraft.network.chat.Component txt = net.minecraft.network.chat.Component.literal(ItemStackHelper.colorize(newText));
            tag.putString("text", net.minecraft.network.chat.Component.Serializer.toJson(txt, level.registryAccess()));
            td.load(tag);
        }
    }

    /**
     * Removes the hologram at a specific block position.
     */
    public void removeHologramAt(@NotNull ServerLevel level, @NotNull BlockPos pos) {
        String ptag = posTag(pos);
        getHologramsNear(level, pos).stream()
                .filter(td -> td.getTags().contains(ptag))
                .forEach(net.minecraft.world.entity.Entity::discard);
    }

    /**
     * Removes ALL holograms managed by this mod. Called on rebuild.
     */
    public void removeAll() {
        for (ServerLevel level : server.getAllLevels()) {
            List<Display.TextDisplay> toRemove = new ArrayList<>();
            for (net.minecraft.world.entity.Entity entity : level.getAllEntities()) {
                if (entity instanceof Display.TextDisplay td
                        && td.getTags().contains(HOLOGRAM_TAG)) {
                    toRemove.add(td);
                }
            }
            // Entities are collected first and discarded afterwards, so the level's entity
            // collection is not changed while it is iterated.
            toRemove.forEach(net.minecraft.world.entity.Entity::discard);
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    @Nullable
    private ServerLevel getLevelByDimId(@NotNull String dimId) {
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().location().toString().equals(dimId)) return level;
        }
        return null;
    }

    @NotNull
    private List<Display.TextDisplay> getHologramsNear(@NotNull ServerLevel level,
                                                        @NotNull BlockPos pos) {
        // The block box inflated by 2 spans from 2 below to 3 above the block base, which covers a
        // hologram placed 2.2 above it.
        AABB box = new AABB(pos).inflate(2.0);
        return level.getEntitiesOfClass(Display.TextDisplay.class, box,
                e -> e.getTags().contains(HOLOGRAM_TAG));
    }

    @NotNull
    private static String posTag(@NotNull BlockPos pos) {
        // A block at (10, 64, -3) gives "ec_pos_10_64_-3". The tag has no dimension, so searches
        // rely on being made in the right level.
        return "ec_pos_" + pos.getX() + "_" + pos.getY() + "_" + pos.getZ();
    }

    // =========================================================================
    // Rainbow
    // =========================================================================

    private static String rainbowText(String text, long tick) {
        String[] colors = {"§c", "§6", "§e", "§a", "§b", "§9", "§d"};
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            int idx = (int) ((i + (tick / 2)) % colors.length);
            out.append(colors[idx]).append(text.charAt(i));
        }
        return out.toString();
    }
}
