// Stand-in for Minecraft's Player: an entity with a permission level.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;

public abstract class Player extends Entity {
    private final int permissionLevel;

    protected Player(MinecraftServer server, GameProfile profile, int permissionLevel) {
        super(server, profile);
        this.permissionLevel = permissionLevel;
    }

    /**
     * Compares a fixed level, not the server's operator list.
     */
    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }
}
