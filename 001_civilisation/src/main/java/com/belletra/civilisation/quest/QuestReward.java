package com.belletra.civilisation.quest;

import java.util.List;
import java.util.Map;

/**
 * Reward definition for a quest: an amount of money and a list of item rewards.
 */
public final class QuestReward {

    /** Money reward. */
    private long money;

    /** Item rewards. */
    private List<ItemReward> items;

    // ── Accessors ─────────────────────────────────────────────────────────────────

    public long           getMoney() { return money; }
    /**
     * Null until setItems is called; the stored list is returned without copying.
     */
    public List<ItemReward> getItems() { return items; }

    // ── Setters ──────────────────────────────────────────────────────────────────

    public void setMoney(long money)        { this.money = money; }
    /**
     * Stores the caller's list reference as-is.
     */
    public void setItems(List<ItemReward> items) { this.items = items; }

    // ── Nested item descriptor ────────────────────────────────────────────────────

    public static final class ItemReward {
        /** Full item resource-location id, e.g. "minecraft:diamond". */
        private String id;

        /** Stack count (default 1). */
        private int count = 1;

        /** Optional map of enchantment-id → level, e.g. "minecraft:sharpness": 5. */
        private Map<String, Integer> enchantments;

        public String getId()                              { return id; }
        /**
         * Stays 1 unless setCount supplies another value; the setter accepts any int.
         */
        public int    getCount()                          { return count; }
        /**
         * Null when no enchantments were set; callers must handle that case.
         */
        public Map<String, Integer> getEnchantments()     { return enchantments; }

        public void setId(String id)                      { this.id = id; }
        public void setCount(int count)                   { this.count = count; }
        public void setEnchantments(Map<String, Integer> e) { this.enchantments = e; }
    }
}
