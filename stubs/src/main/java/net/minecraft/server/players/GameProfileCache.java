// Stand-in for Minecraft's GameProfileCache: every player that has joined, by id.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Backed by the server's saved map, not Minecraft's usercache.json file.
 */
public class GameProfileCache {
    private final Map<UUID, GameProfile> profiles;

    public GameProfileCache(Map<UUID, GameProfile> profiles) {
        this.profiles = profiles;
    }

    public Optional<GameProfile> get(UUID id) {
        return Optional.ofNullable(profiles.get(id));
    }

    public void add(GameProfile profile) {
        profiles.put(profile.getId(), profile);
    }
}
