// Stand-in for the RegionGuard mod: holds the region storage that JalmeNo reaches by reflection.
package com.banerokid.regionguard;

import com.banerokid.regionguard.storage.RegionStorage;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod("regionguard")
public class RegionGuardMod {
    public static RegionGuardMod instance;

    private final RegionStorage regionStorage = new RegionStorage();

    public RegionGuardMod(IEventBus modEventBus) {
        instance = this;
    }

    public RegionStorage regionStorage() {
        return regionStorage;
    }
}
