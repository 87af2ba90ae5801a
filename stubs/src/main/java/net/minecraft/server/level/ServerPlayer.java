// Stand-in for Minecraft's ServerPlayer: a connected player; what they are sent is printed.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerPlayer(MinecraftServer server, GameProfile profile, int permissionLevel) {
        super(server, profile, permissionLevel);
    }

    public void sendSystemMessage(Component message) {
        server.print(profile.getName(), message);
    }
}
