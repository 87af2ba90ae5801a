// Stand-in for RegionGuard's RegionManager: the regions of one level by id.
package com.banerokid.regionguard.region;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;

public class RegionManager {
    private final Map<String, CuboidRegion> regions = new LinkedHashMap<>();

    public void addRegion(CuboidRegion region) {
        regions.put(region.id(), region);
    }

    public Optional<CuboidRegion> highestPriorityRegionAt(BlockPos pos) {
        return regions.values().stream()
                .filter(r -> r.contains(pos))
                .max(Comparator.comparingInt(CuboidRegion::priority));
    }

    public boolean hasRegion(String id) {
        return regions.containsKey(id);
    }

    public Map<String, CuboidRegion> regions() {
        return regions;
    }
}
