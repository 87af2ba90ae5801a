// Stand-in for RegionGuard's CuboidRegion: a box between two corners, with a priority and owners.
package com.banerokid.regionguard.region;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public record CuboidRegion(String id, BlockPos min, BlockPos max, int priority, Set<UUID> owners) {
    /** Both corners are inside; they may be given in any order. */
    public boolean contains(BlockPos pos) {
        return between(pos.getX(), min.getX(), max.getX())
                && between(pos.getY(), min.getY(), max.getY())
                && between(pos.getZ(), min.getZ(), max.getZ());
    }

    private static boolean between(int v, int a, int b) {
        return v >= Math.min(a, b) && v <= Math.max(a, b);
    }
}
