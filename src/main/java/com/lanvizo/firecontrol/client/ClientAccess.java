/*
 * Static hooks that client packet handlers call to open the computer or camera screen, and to pass
 * each battle-map payload to both the seat HUD and the map screen.
 */
package com.lanvizo.firecontrol.client;

import com.lanvizo.firecontrol.net.BattleMapPayload;
import com.lanvizo.firecontrol.net.OpenCameraPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Client-side entry points for packet handlers.
 */
public final class ClientAccess {

    private ClientAccess() {}

    public static void openComputer(BlockPos pos) {
        Minecraft.getInstance().setScreen(new BallisticComputerScreen(pos));
    }

    public static void openCamera(OpenCameraPayload payload) {
        CameraView.open(payload);
    }

    public static void battleMap(BattleMapPayload payload) {
        ChairHud.receive(payload);
        BattleMapScreen.receive(payload);
    }
}
