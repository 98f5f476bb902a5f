package com.belletra.civilisation.antixray;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Tracks the mining history of a single player to detect statistical anomalies
 * consistent with X-Ray usage (ore hunting).
 *
 * Pure Java — no Forge/Minecraft API dependencies except BlockPos.
 * One instance per player.
 */
public final class XrayTracker {

    /**
     * History caps: only the last 60 ore events and the last 12 ore-to-ore moves are kept, so
     * every derived metric reflects recent mining only.
     */
    private static final int  MAX_ORE_HISTORY       = 60;
    private static final int  MAX_DIRECTION_HISTORY = 12;

    // Rolling counters (kept in memory only — no disk IO)
    private int totalBlocksMined = 0;
    private int oresMined        = 0;

    // FIFO ore event log
    private final Deque<Long>   oreTimestamps   = new ArrayDeque<>();
    private final Deque<BlockPos> orePositions  = new ArrayDeque<>();

    // Mining direction log: long[] = {dx, dz} delta of the last N ore moves
    private final Deque<long[]> recentDirections = new ArrayDeque<>();

    private BlockPos lastOrePos   = null;
    private long     lastOreTime  = 0L;

    // ——————————————————————————————————————————————
    //  Record events
    // ——————————————————————————————————————————————

    /**
     * Call on every server-authoritative block mine.
     *
     * @param pos       position of the mined block
     * @param isOre     true if the block is a tracked ore
     */
    public void recordBlockMined(BlockPos pos, boolean isOre) {
        totalBlocksMined++;
        // Non-ore blocks only raise the total; they never touch the ore history or lastOrePos.
        if (!isOre) return;

        long now = System.currentTimeMillis();
        oresMined++;

        // Compute horizontal delta from last ore
        if (lastOrePos != null) {
            // The first ore after construction has no predecessor and adds no move, so the move
            // count is always one less than the ore count, capped at 12.
            long[] dir = new long[]{
                    pos.getX() - lastOrePos.getX(),
                    pos.getZ() - lastOrePos.getZ()
            };
            recentDirections.addLast(dir);
            if (recentDirections.size() > MAX_DIRECTION_HISTORY)
                recentDirections.removeFirst();
        }

        oreTimestamps.addLast(now);
        // Stored as immutable copies because the caller may pass a mutable position that it
        // changes after this call.
        orePositions.addLast(pos.immutable());

        // Both deques gain one entry per ore, so trimming each to the same cap keeps index i of
        // each describing the same event.
        if (oreTimestamps.size() > MAX_ORE_HISTORY) oreTimestamps.removeFirst();
        if (orePositions.size()  > MAX_ORE_HISTORY) orePositions.removeFirst();

        lastOrePos  = pos.immutable();
        lastOreTime = now;
    }

    // ——————————————————————————————————————————————
    //  Derived metrics (computed on demand, not cached)
    // ——————————————————————————————————————————————

    /**
     * Ores per minute over the last full minute of recorded events.
     * Returns the raw count within the last minute.
     */
    public double getOresPerMinute() {
        long windowStart = System.currentTimeMillis() - 60_000L;
        // Counts only events still in the 60-entry history, so the result never exceeds 60 even if
        // more ores were mined in the minute.
        return oreTimestamps.stream().filter(t -> t >= windowStart).count();
    }

    /**
     * Average milliseconds between consecutive ore events.
     * Returns Double.MAX_VALUE if fewer than 2 ores have been recorded.
     */
    public double getAvgTimeBetweenOres() {
        if (oreTimestamps.size() < 2) return Double.MAX_VALUE;
        Long[] ts = oreTimestamps.toArray(new Long[0]);
        double total = 0;
        // Mean gap over up to 59 intervals, e.g. timestamps 0, 1000, 3000 give (1000 + 2000) / 2 =
        // 1500 ms.
        for (int i = 1; i < ts.length; i++) total += ts[i] - ts[i - 1];
        return total / (ts.length - 1);
    }

    /**
     * Consistency of mining direction [0.0–1.0].
     *
     * Computed as the fraction of moves that go in the most common
     * direction ({pos,neg,zero} × {pos,neg,zero} sign quadrants).
     *
     * • <3 recorded moves → always 0.0 (not enough data)
     */
    public double getMiningDirectionConsistency() {
        if (recentDirections.size() < 3) return 0.0;

        Map<String, Integer> dirCount = new HashMap<>();
        for (long[] d : recentDirections) {
            // Reduces each move to its sign pair, giving nine buckets, e.g. (5, 0) and (2, 0) both
            // count as "1,0". With 9 of 12 moves in one bucket the result is 0.75.
            String key = Long.signum(d[0]) + "," + Long.signum(d[1]);
            dirCount.merge(key, 1, Integer::sum);
        }

        int max = dirCount.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        return (double) max / recentDirections.size();
    }

    // ——————————————————————————————————————————————
    //  Getters
    // ——————————————————————————————————————————————

    public int      getOresMined()        { return oresMined;         }
    public int      getTotalBlocksMined() { return totalBlocksMined;  }
    public BlockPos getLastOrePos()       { return lastOrePos;        }
    public long     getLastOreTime()      { return lastOreTime;       }
}
