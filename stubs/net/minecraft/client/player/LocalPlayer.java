// Stand-in for Minecraft 1.21.1: net.minecraft.client.player.LocalPlayer, the client's player; messages and sounds go to the log.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public final Input input = new Input();

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0f, profile);
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        Minecraft.getInstance().showMessage(message, actionBar);
    }

    public void playSound(SoundEvent sound, float volume, float pitch) {
        Minecraft.getInstance().playSound(sound, volume, pitch);
    }
}
