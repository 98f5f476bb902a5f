package com.belletra.civilisation.resourcesys;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;

/**
 * Static-only holder; the private constructor blocks instances.
 */
public final class ResourceCommands {
    private ResourceCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, ResourceManager manager) {
    }
}
