/*
 * Vote settings read from JSON. These defaults apply when no config is read, and {player} in a
 * template takes the player's name.
 */
package com.belletra.civilisation.vote;

public final class VoteConfigData {
		public boolean enabled = true;
		public String reward_label = "Cle de vote";
		public Integer cooldown_hours = 24;
		public String command_template = "crates give {player} key vote 1";
		public String notify_command_template = "tell {player} Ta cle de vote est prete. Fais /vote en jeu pour la recuperer.";
}
