/*
 * Draws END_ROD particle patterns around a block, one frame per call to play, with the pattern
 * chosen by a Type. Each instance keeps its own tick, which advances only when play draws
 * something, so the moving patterns depend on how often the caller invokes play on the same
 * instance. The static factory of builds an instance from a stored name.
 */
package net.ixvatia.crate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;

import org.jetbrains.annotations.NotNull;

public class CrateEffect {

    public enum Type {
        NONE, SIMPLE, SPIRAL, HELIX, PULSAR
    }

    private final Type type;
    private long tick = 0;

    public CrateEffect(@NotNull Type type) {
        this.type = type;
    }

    /**
     * Name matching ignores case, and any name that valueOf rejects yields NONE instead of an
     * exception.
     */
    public static CrateEffect of(@NotNull String name) {
        try {
            return new CrateEffect(Type.valueOf(name.toUpperCase()));
        } catch (Exception e) {
            return new CrateEffect(Type.NONE);
        }
    }

    @NotNull
    public Type getType() { return type; }

    public void play(@NotNull ServerLevel level, @NotNull BlockPos pos) {
        if (type == Type.NONE) return;

        // Every pattern is centred on the middle of the block.
        double cx = pos.getX() + 0.5;
        double cy = pos.getY() + 0.5;
        double cz = pos.getZ() + 0.5;

        switch (type) {
            case SIMPLE  -> playSimple(level, cx, cy, cz);
            case SPIRAL  -> playSpiral(level, cx, cy, cz);
            case HELIX   -> playHelix(level, cx, cy, cz);
            case PULSAR  -> playPulsar(level, cx, cy, cz);
            default -> {}
        }

        tick++;
    }

    private void playSimple(ServerLevel level, double cx, double cy, double cz) {
        for (int i = 0; i < 3; i++) {
            // Three particles per call, at random points in a box 1.5 blocks wide centred on the
            // block horizontally and rising up to 1.5 above its centre.
            double ox = (Math.random() - 0.5) * 1.5;
            double oy = Math.random() * 1.5;
            double oz = (Math.random() - 0.5) * 1.5;
            spawnParticle(level, cx + ox, cy + oy, cz + oz, 0, 0, 0);
        }
    }

    private void playSpiral(ServerLevel level, double cx, double cy, double cz) {
        // The angle advances 0.2 radians per call, about 31 calls per turn. The height climbs from
        // 0 to 1.9 and resets every 20 calls, which traces a rising coil.
        double angle = (tick * 0.2) % (Math.PI * 2);
        double radius = 0.8;
        double height = (tick % 20) / 20.0 * 2.0;

        double x = cx + Math.cos(angle) * radius;
        double z = cz + Math.sin(angle) * radius;
        spawnParticle(level, x, cy + height, z, 0, 0.02, 0);
    }

    private void playHelix(ServerLevel level, double cx, double cy, double cz) {
        double angle = (tick * 0.25) % (Math.PI * 2);
        double radius = 0.7;
        double height = (tick % 20) / 20.0 * 1.8;

        double x1 = cx + Math.cos(angle) * radius;
        double z1 = cz + Math.sin(angle) * radius;
        spawnParticle(level, x1, cy + height, z1, 0, 0.01, 0);

        // The second strand is offset by half a turn, so the two particles always sit opposite
        // each other.
        double x2 = cx + Math.cos(angle + Math.PI) * radius;
        double z2 = cz + Math.sin(angle + Math.PI) * radius;
        spawnParticle(level, x2, cy + height, z2, 0, 0.01, 0);
    }

    private void playPulsar(ServerLevel level, double cx, double cy, double cz) {
        // Only every tenth call emits, starting at tick 0. Each emission is a ring of 12 particles
        // 30 degrees apart that drift outward at 0.1 and upward at 0.05.
        if (tick % 10 != 0) return;

        int points = 12;
        double radius = 1.0;

        for (int i = 0; i < points; i++) {
            double angle = (Math.PI * 2 / points) * i;
            double x = cx + Math.cos(angle) * radius;
            double z = cz + Math.sin(angle) * radius;
            spawnParticle(level, x, cy + 0.5, z,
                    (float)(Math.cos(angle) * 0.1), 0.05f, (float)(Math.sin(angle) * 0.1));
        }
    }

    private void spawnParticle(ServerLevel level, double x, double y, double z,
                               double vx, double vy, double vz) {
        // A count of 0 makes the offsets the particle's velocity, times the speed of 1.
        level.sendParticles(ParticleTypes.END_ROD,
                x, y, z, 0, vx, vy, vz, 1);
    }
}
