// Stand-in for NeoForge 21.1: net.neoforged.neoforge.common.util.FakePlayerFactory, hands out cached fake players per level.
package net.neoforged.neoforge.common.util;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.level.ServerLevel;

public class FakePlayerFactory {
    private static final GameProfile MINECRAFT = new GameProfile(UUID.fromString("41C82C87-7AfB-4024-BA57-13D2C99CAE77"), "[Minecraft]");
    /**
     * Entries are never removed in this stub; NeoForge drops a level's fake players when that
     * level unloads.
     */
    private static final Map<ServerLevel, FakePlayer> PLAYERS = new ConcurrentHashMap<>();

    public static FakePlayer getMinecraft(ServerLevel level) {
        return PLAYERS.computeIfAbsent(level, l -> new FakePlayer(l, MINECRAFT));
    }
}
