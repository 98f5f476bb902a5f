/*
 * Persisted vote state, with one entry per player that VoteManager looks up by game-profile name.
 * A null count or a null flag is read as unset.
 */
package com.belletra.civilisation.vote;

import java.util.LinkedHashMap;
import java.util.Map;

public final class VoteStateData {
		public Map<String, PlayerVoteState> players = new LinkedHashMap<>();

		public static final class PlayerVoteState {
				public String last_claim_at;
				public Integer total_claims;
				public Boolean pending_ingame_claim;
				public String pending_ready_at;
				public String last_reward_label;
				public String last_command;
		}
}
