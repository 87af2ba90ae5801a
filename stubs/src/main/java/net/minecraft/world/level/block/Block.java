// Stand-in for Minecraft's Block: a block type.
package net.minecraft.world.level.block;

public class Block {
}
