// Stand-in for Minecraft 1.21.1: net.minecraft.server.players.GameProfileCache, known player profiles by name (in memory).
package net.minecraft.server.players;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.authlib.GameProfile;

public class GameProfileCache {
    private final Map<String, GameProfile> byName = new ConcurrentHashMap<>();

    public void add(GameProfile p) {
        byName.put(p.getName().toLowerCase(Locale.ROOT), p);
    }

    /**
     * Unknown names stay empty; Minecraft would query the profile repository.
     */
    public Optional<GameProfile> get(String name) { return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT))); }
}
