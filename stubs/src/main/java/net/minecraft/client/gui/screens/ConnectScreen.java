// Stand-in for the Minecraft API, written for this project (plain, no game logic beyond what the mods rely on).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

/** No network: only reports where the client would connect; the parent screen stays. */
public class ConnectScreen {
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data, boolean quickPlay, TransferState transferState) {
        standin.Console.print("client", "would connect to " + address + " (server \"" + data.name + "\", " + data.ip + "); the stand-in opens no connection");
    }
}
