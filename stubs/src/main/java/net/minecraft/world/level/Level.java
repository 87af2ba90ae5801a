// Stand-in for Minecraft's Level: game time and the block entities by position.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public abstract class Level implements LevelAccessor {
    protected long gameTime;
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public long getGameTime() {
        return gameTime;
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }
}
