package com.belletra.civilisation.soldier;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class SoldierCommands {
    private SoldierCommands() {}

    /**
     * Entry point for command registration on the given dispatcher.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
    }
}
