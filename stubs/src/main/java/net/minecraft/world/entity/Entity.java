// Stand-in for Minecraft's Entity: something in a level with an id and a name.
package net.minecraft.world.entity;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public abstract class Entity {
    protected final MinecraftServer server;
    protected final GameProfile profile;

    protected Entity(MinecraftServer server, GameProfile profile) {
        this.server = server;
        this.profile = profile;
    }

    public UUID getUUID() {
        return profile.getId();
    }

    public Component getName() {
        return Component.literal(profile.getName());
    }

    /**
     * Always the overworld here; Minecraft gives the level the entity is in.
     */
    public Level level() {
        return server.overworld();
    }

    public MinecraftServer getServer() {
        return server;
    }
}
