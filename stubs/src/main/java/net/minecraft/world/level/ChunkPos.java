// Stand-in for Minecraft's ChunkPos: chunk coordinates (block coordinates shifted by 4).
package net.minecraft.world.level;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }
}
