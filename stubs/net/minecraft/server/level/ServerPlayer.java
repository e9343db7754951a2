// Stand-in for Minecraft 1.21.1: net.minecraft.server.level.ServerPlayer, only the members this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

import org.slf4j.LoggerFactory;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode;
    /** Messages sent to this player's client, oldest first: the client stand-in shows them. */
    public final List<Component> messages = new ArrayList<>();
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0, profile);
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    /** A server player is moved by its client (or a teleport), not by physics here. */
    @Override
    public void travel(net.minecraft.world.phys.Vec3 input) {}

    public boolean setGameMode(GameType type) {
        if (gameMode.getGameModeForPlayer() == type) return false;
        gameMode.changeGameModeForPlayer(type);
        return true;
    }

    public void teleportTo(ServerLevel to, double x, double y, double z, float yRot, float xRot) {
        stopRiding();
        if (to != level()) {
            remove(RemovalReason.CHANGED_DIMENSION);
            revive(to);
            to.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }

    /**
     * Nothing here sets the level, so it stays 0 and only 0 or lower passes. The game reads the
     * server's operator list.
     */
    public boolean hasPermissions(int level) { return permissionLevel >= level; }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        messages.add(message);
        // The connected player's client shows it (the system-chat packet).
        var client = this == net.neoforged.neoforge.network.PacketDistributor.connectedPlayer ? net.neoforged.neoforge.network.PacketDistributor.clientPlayer : null;
        if (client != null) client.get().displayClientMessage(message, actionBar);
    }

    /** A sound this player alone hears: logged, as the client stand-in plays sounds. */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        LoggerFactory.getLogger("Minecraft").info("[SOUND] {} hears {} volume {} pitch {}", getGameProfile().getName(), sound.getLocation(), volume, pitch);
    }
}
