// Stand-in for Minecraft's BlockTags: the sign tags.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;

/**
 * Only four sign tags of Minecraft's many.
 */
public final class BlockTags {
    public static final TagKey<Block> SIGNS = new TagKey<>("minecraft:signs");
    public static final TagKey<Block> WALL_SIGNS = new TagKey<>("minecraft:wall_signs");
    public static final TagKey<Block> CEILING_HANGING_SIGNS = new TagKey<>("minecraft:ceiling_hanging_signs");
    public static final TagKey<Block> WALL_HANGING_SIGNS = new TagKey<>("minecraft:wall_hanging_signs");

    private BlockTags() {
    }
}
