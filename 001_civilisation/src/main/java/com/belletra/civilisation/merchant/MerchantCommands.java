package com.belletra.civilisation.merchant;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;

/**
 * Point d'enregistrement des commandes du marchant : n'enregistre aucune commande.
 */
public final class MerchantCommands {
    private MerchantCommands() {}

    /**
     * Registers nothing, so callers can invoke it without any command being added.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // No-op.
    }
}
