// Stand-in for Minecraft's BlockState: a block and the tags it belongs to.
package net.minecraft.world.level.block.state;

import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block block;
    private final Set<TagKey<Block>> tags;

    public BlockState(Block block, Set<TagKey<Block>> tags) {
        this.block = block;
        this.tags = tags;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(TagKey<Block> tag) {
        return tags.contains(tag);
    }
}
