// Stand-in for Minecraft's ServerLevel: the overworld of the stand-in server, with its saved data.
package net.minecraft.server.level;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, DimensionDataStorage dataStorage, long gameTime) {
        this.server = server;
        this.dataStorage = dataStorage;
        this.gameTime = gameTime;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    /** Every level is fully loaded in the stand-in. */
    public boolean isLoaded(BlockPos pos) {
        // Always true in this stub; Minecraft answers false for positions in unloaded chunks.
        return true;
    }

    /** Sends the block to the players; for a sign the stand-in prints its four lines. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        if (getBlockEntity(pos) instanceof SignBlockEntity sign) server.printSign(sign);
    }

    public void tick() {
        gameTime++;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        blockEntities.put(blockEntity.getBlockPos(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }
}
