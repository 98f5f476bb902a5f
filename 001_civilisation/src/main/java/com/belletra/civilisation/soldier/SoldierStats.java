/*
 * Holds one soldier's identity and stats as final fields, rolls random recruits, round-trips them
 * through NBT compound tags and maps the rank to a coloured label. random picks a weighted tier,
 * derives each stat from that tier plus random noise, prices the result from a power score, then
 * rounds the stats before building the object. fromNbt reads back the same keys toNbt writes.
 */
package com.belletra.civilisation.soldier;

import java.util.Random;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Immutable stats + identity for a soldier.
 */
public class SoldierStats {

    public final UUID id;
    public final String name;
    public final double maxHealth;
    public final double attackDamage;
    public final double movementSpeed;
    public final double armor;
    /**
     * random only yields 1..5, but fromNbt returns 0 for a tag without Rank.
     */
    public final int rank;          // 1..5 — used by UI tier colouring
    public final int price;

    public SoldierStats(UUID id, String name, double maxHealth, double attackDamage,
                        double movementSpeed, double armor, int rank, int price) {
        this.id = id;
        this.name = name;
        this.maxHealth = maxHealth;
        this.attackDamage = attackDamage;
        this.movementSpeed = movementSpeed;
        this.armor = armor;
        this.rank = rank;
        this.price = price;
    }

    /** Name parts used when randomly generating soldiers. */
    private static final String[] FIRST = {
            "Aric", "Borin", "Cael", "Dorn", "Eron", "Faelan", "Garek", "Hadrian",
            "Ilric", "Joren", "Kael", "Loras", "Maren", "Norin", "Oric", "Perrin",
            "Quor", "Renn", "Sorek", "Tarin", "Ulric", "Varek", "Wulf", "Xanto",
            "Yorn", "Zarek"
    };
    /**
     * With 26 first and 12 last names there are 312 combinations, so names repeat; only id tells
     * soldiers apart.
     */
    private static final String[] LAST = {
            "Blackwood", "Stormblade", "Ironfist", "Wolfsbane", "Ravencrest",
            "Dawnbringer", "Nightshade", "Thornheart", "Steelgrip", "Frostborn",
            "Ashenfell", "Shadowmere"
    };

    /**
     * Roll a random soldier. The weighted rank determines health/damage/etc.
     * Higher ranks have better stats but are rarer. Prices scale accordingly.
     */
    public static SoldierStats random(Random rng) {
        // Stat ranges by tier: hp tier 1 14..20, tier 5 38..44; atk tier 1 2.8..4.3, tier 5
        // 8.0..9.5; armor tier 1 0..3, tier 5 12..15.
        int tier = pickTier(rng); // 1..5
        double hp = 8 + tier * 6 + rng.nextInt(7);     // tier1: 14–20, tier5: 38–44
        double atk = 1.5 + tier * 1.3 + rng.nextDouble() * 1.5; // 2.8 .. 9.5
        double speed = 0.22 + tier * 0.025 + rng.nextDouble() * 0.02;
        double arm = (tier - 1) * 3 + rng.nextInt(4);
        // Power score for pricing
        double power = hp / 20.0 + atk / 2.0 + speed * 8.0 + arm / 6.0;
        int price = (int) Math.round(40 + Math.pow(power, 2.1) * 18);
        if (price < 60) price = 60;
        if (price > 2500) price = 2500;

        String name = FIRST[rng.nextInt(FIRST.length)] + " " + LAST[rng.nextInt(LAST.length)];
        return new SoldierStats(UUID.randomUUID(), name,
                round(hp), round(atk), round(speed, 3), round(arm), tier, price);
    }

    /**
     * Maps r in 0..99 to weights of 40/30/18/9/3 percent; for example r = 95 falls in 88..96 and
     * gives tier 4.
     */
    private static int pickTier(Random rng) {
        int r = rng.nextInt(100);
        if (r < 40) return 1;
        if (r < 70) return 2;
        if (r < 88) return 3;
        if (r < 97) return 4;
        return 5;
    }

    /**
     * Scales, rounds and unscales: 3.46 → 34.6 → 35 → 3.5.
     */
    private static double round(double d) {
        return Math.round(d * 10.0) / 10.0;
    }

    /**
     * With decim 3: 0.2534 → 253.4 → 253 → 0.253.
     */
    private static double round(double d, int decim) {
        double p = Math.pow(10, decim);
        return Math.round(d * p) / p;
    }

    /* ---------------- NBT ---------------- */

    public CompoundTag toNbt() {
        // Key names must stay in step with fromNbt.
        CompoundTag t = new CompoundTag();
        t.putUUID("Id", id);
        t.putString("Name", name);
        t.putDouble("HP", maxHealth);
        t.putDouble("Atk", attackDamage);
        t.putDouble("Spd", movementSpeed);
        t.putDouble("Arm", armor);
        t.putInt("Rank", rank);
        t.putInt("Price", price);
        return t;
    }

    /**
     * Other missing keys read as an empty string or zero; only a missing Id is replaced, by a new
     * random UUID.
     */
    public static SoldierStats fromNbt(CompoundTag t) {
        return new SoldierStats(
                t.hasUUID("Id") ? t.getUUID("Id") : UUID.randomUUID(),
                t.getString("Name"),
                t.getDouble("HP"),
                t.getDouble("Atk"),
                t.getDouble("Spd"),
                t.getDouble("Arm"),
                t.getInt("Rank"),
                t.getInt("Price"));
    }

    /**
     * Each label starts with a § formatting code that sets its text colour; any rank outside 1..5
     * gets the ? label.
     */
    public String tierLabel() {
        return switch (rank) {
            case 1 -> "§7Conscrit";
            case 2 -> "§fSoldat";
            case 3 -> "§eVétéran";
            case 4 -> "§6Élite";
            case 5 -> "§dLégende";
            default -> "§7?";
        };
    }
}
