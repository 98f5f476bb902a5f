/*
 * Formats and sends chat messages to a player behind a shared prefix. The four sending methods
 * differ only in their tag text and tag colour, and all of them go through one builder. The
 * overload of success that takes no player returns the built text, so the caller can send or reuse
 * it.
 */
package com.belletra.civilisation.util;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;

public final class CivMessages {
		private CivMessages() {
		}

		public static void info(ServerPlayer player, String message) {
				player.sendSystemMessage(build("INFO", ChatFormatting.AQUA, message));
		}

		public static void success(ServerPlayer player, String message) {
				player.sendSystemMessage(build("OK", ChatFormatting.GREEN, message));
		}

		public static void warn(ServerPlayer player, String message) {
				player.sendSystemMessage(build("ATTENTION", ChatFormatting.YELLOW, message));
		}

		public static void error(ServerPlayer player, String message) {
				player.sendSystemMessage(build("ERREUR", ChatFormatting.RED, message));
		}

		public static net.minecraft.network.chat.Component success(String message) {
				return build("OK", ChatFormatting.GREEN, message);
		}

		/**
		 * Chains literal parts so that the gray message follows a fixed prefix. For example,
		 * warn(player, "Salut") renders as "[Civilisation | ATTENTION] Salut", with dark gray
		 * brackets and separator, the name in gold and the tag in bold yellow.
		 */
		private static net.minecraft.network.chat.Component build(String tag, ChatFormatting color, String message) {
				return net.minecraft.network.chat.Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
								.append(net.minecraft.network.chat.Component.literal("Civilisation").withStyle(ChatFormatting.GOLD))
								.append(net.minecraft.network.chat.Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
								.append(net.minecraft.network.chat.Component.literal(tag).withStyle(color, ChatFormatting.BOLD))
								.append(net.minecraft.network.chat.Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY))
								.append(net.minecraft.network.chat.Component.literal(message).withStyle(ChatFormatting.GRAY));
		}
}
