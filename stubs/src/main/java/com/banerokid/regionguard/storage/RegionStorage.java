// Stand-in for RegionGuard's RegionStorage: one region manager per level.
package com.banerokid.regionguard.storage;

import com.banerokid.regionguard.region.RegionManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

public class RegionStorage {
    private final Map<ServerLevel, RegionManager> managers = new HashMap<>();

    public RegionManager getOrCreateManager(ServerLevel level) {
        return managers.computeIfAbsent(level, l -> new RegionManager());
    }
}
