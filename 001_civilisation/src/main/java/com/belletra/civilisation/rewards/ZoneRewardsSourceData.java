/*
 * Gson mapping of the zone rewards source file; the field names are its JSON keys, and teams stay
 * in file order, keyed by team id.
 */
package com.belletra.civilisation.rewards;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ZoneRewardsSourceData {
    public Map<String, TeamRewardSource> teams = new LinkedHashMap<>();
    public List<ZoneRewardSource> zones_libres = new ArrayList<>();

    public static final class TeamRewardSource {
        public String team_name;
        public Integer leader_id;
        public String leader_mc_name;
        public List<ZoneRewardSource> zones = new ArrayList<>();
    }

    public static final class ZoneRewardSource {
        public int zone_id;
        public String zone_name;
        public List<RewardPayload> rewards = new ArrayList<>();
    }

    public static final class RewardPayload {
        /**
         * Boxed, so a missing money key reads as null, which means no money.
         */
        public Integer money;
        public List<ItemReward> items = new ArrayList<>();
    }

    public static final class ItemReward {
        /**
         * The manager parses this as a resource location; amount goes into the give command
         * unchanged.
         */
        public String id;
        public int amount;
    }
}
