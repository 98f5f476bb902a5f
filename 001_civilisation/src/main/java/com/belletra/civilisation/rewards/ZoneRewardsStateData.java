/*
 * Gson mapping of the zone rewards state file, which follows the source layout, adds flags to each
 * reward and records the last weekly unlock.
 */
package com.belletra.civilisation.rewards;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ZoneRewardsStateData {
    /**
     * Holds the ISO week key of the last Saturday unlock and stays null until the first one.
     */
    public String last_reset;
    public Map<String, TeamRewardState> teams = new LinkedHashMap<>();
    public List<ZoneRewardState> zones_libres = new ArrayList<>();

    public static final class TeamRewardState {
        public String team_name;
        public Integer leader_id;
        public String leader_mc_name;
        public List<ZoneRewardState> zones = new ArrayList<>();
    }

    public static final class ZoneRewardState {
        public int zone_id;
        public String zone_name;
        public List<RewardState> rewards = new ArrayList<>();
    }

    public static final class RewardState {
        public boolean reward_unlocked;
        public boolean reward_claimed;
        /**
         * Set together with reward_claimed when a leader claims the reward.
         */
        public boolean _processed;
        public ZoneRewardsSourceData.RewardPayload reward;
    }
}
