/*
 * Registers /ressources, which opens the read-only resource list at page 0, and /ressources admin,
 * gated on permission level 2, which opens the editing view; both use the one ResourceManager
 * passed in.
 */
package com.belletra.civilisation.resourcesys;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

public final class ResourceCommands {
    private ResourceCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, ResourceManager manager) {
        // /ressources — joueurs ; /ressources admin — édition (OP 2)
        dispatcher.register(Commands.literal("ressources")
                .executes(ctx -> {
                    // getPlayerOrException fails the command for non-player sources such as the
                    // console.
                    ResourceGui.openPlayer(ctx.getSource().getPlayerOrException(), manager, 0);
                    return 1;
                })
                .then(Commands.literal("admin")
                        .requires(src -> src.hasPermission(2))
                        .executes(ctx -> {
                            ResourceGui.openAdmin(ctx.getSource().getPlayerOrException(), manager, 0);
                            return 1;
                        })));
    }
}
