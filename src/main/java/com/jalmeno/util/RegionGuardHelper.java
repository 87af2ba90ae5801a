/*
 * Reaches a region-protection mod's classes through reflection, so the code compiles and runs
 * without a compile-time dependency on them. On first use, init looks up four classes and their
 * members once and records whether every lookup succeeded. Each public query calls init, returns a
 * fallback when the lookups failed, and otherwise follows the chain from the mod's static instance
 * through its region storage to the region manager for the level. getRegionAt and
 * getAllRegionNames fall back to empty results, while regionExists falls back to true.
 */
package com.jalmeno.util;

import com.jalmeno.JalmeNoMod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Bindet JalmeNo über Reflection an die RegionGuard API,
 * ohne harte Abhängigkeit auf RegionGuard.
 */
public class RegionGuardHelper {

    /**
     * Guards init so the lookups run at most once. The separate available flag records whether
     * they succeeded.
     */
    private static boolean initialized = false;
    private static boolean available = false;

    private static Class<?> modClass;
    private static Class<?> storageClass;
    private static Class<?> managerClass;
    private static Class<?> regionClass;

    /**
     * These handles stay null unless init reached them. Callers read them only after checking
     * available.
     */
    private static Field     instanceField;
    private static Method    regionStorageMethod;
    private static Method    getOrCreateManagerMethod;
    private static Method    highestPriorityRegionAtMethod;
    private static Method    hasRegionMethod;
    private static Method    regionsMethod;

    private static Method    idMethod;
    private static Method    ownersMethod;

    private static void init() {
        if (initialized) return;
        // The flag is set before the try, so a failed lookup is not retried on later calls.
        initialized = true;

        try {
            modClass = Class.forName("com.banerokid.regionguard.RegionGuardMod");
            storageClass = Class.forName("com.banerokid.regionguard.storage.RegionStorage");
            managerClass = Class.forName("com.banerokid.regionguard.region.RegionManager");
            regionClass = Class.forName("com.banerokid.regionguard.region.CuboidRegion");

            // getDeclaredField and getDeclaredMethod see only members declared on that exact
            // class. setAccessible allows calling them even when they are not public.
            instanceField = modClass.getDeclaredField("instance");
            instanceField.setAccessible(true);

            regionStorageMethod = modClass.getDeclaredMethod("regionStorage");
            regionStorageMethod.setAccessible(true);

            getOrCreateManagerMethod = storageClass.getDeclaredMethod("getOrCreateManager", ServerLevel.class);
            getOrCreateManagerMethod.setAccessible(true);

            highestPriorityRegionAtMethod = managerClass.getDeclaredMethod("highestPriorityRegionAt", BlockPos.class);
            highestPriorityRegionAtMethod.setAccessible(true);

            hasRegionMethod = managerClass.getDeclaredMethod("hasRegion", String.class);
            hasRegionMethod.setAccessible(true);

            regionsMethod = managerClass.getDeclaredMethod("regions");
            regionsMethod.setAccessible(true);

            idMethod = regionClass.getDeclaredMethod("id");
            idMethod.setAccessible(true);

            ownersMethod = regionClass.getDeclaredMethod("owners");
            ownersMethod.setAccessible(true);

            // This line is reached only after every lookup above has succeeded. Any missing class
            // or member jumps to the catch and leaves available false.
            available = true;
            JalmeNoMod.LOGGER.info("[JalmeNo] RegionGuard Reflection erfolgreich initialisiert.");

        } catch (Exception e) {
            available = false;
            JalmeNoMod.LOGGER.error("[JalmeNo] RegionGuard Reflection fehlgeschlagen: " + e.getMessage());
        }
    }

    public static boolean isAvailable() {
        init();
        return available;
    }

    /**
     * Callers must have checked available first. A null mod instance or null storage returns null,
     * which each caller treats as "no manager".
     */
    private static Object getManager(ServerLevel level) throws Exception {
        Object modInstance = instanceField.get(null);
        if (modInstance == null) return null;
        Object storage = regionStorageMethod.invoke(modInstance);
        if (storage == null) return null;
        return getOrCreateManagerMethod.invoke(storage, level);
    }

    public static Optional<RegionInfo> getRegionAt(ServerLevel level, BlockPos pos) {
        init();
        if (!available) return Optional.empty();

        try {
            Object manager = getManager(level);
            if (manager == null) return Optional.empty();

            // The reflective result is cast to Optional. A null or empty value means no region
            // covers this position.
            Optional<?> regionOpt = (Optional<?>) highestPriorityRegionAtMethod.invoke(manager, pos);
            if (regionOpt == null || regionOpt.isEmpty()) return Optional.empty();

            Object region = regionOpt.get();
            String regionName = (String) idMethod.invoke(region);
            @SuppressWarnings("unchecked")
            Set<UUID> owners = (Set<UUID>) ownersMethod.invoke(region);

            // A region with no owners is reported as no region at all.
            if (owners == null || owners.isEmpty()) return Optional.empty();
            // Which owner counts as first depends on the owner set's iteration order. allOwners
            // still carries all of them.
            UUID firstOwner = owners.iterator().next();

            return Optional.of(new RegionInfo(regionName, firstOwner, owners));

        } catch (Exception e) {
            JalmeNoMod.LOGGER.error("[JalmeNo] Fehler beim Abrufen der Region: " + e.getMessage());
            return Optional.empty();
        }
    }

    public static boolean regionExists(ServerLevel level, String regionName) {
        init();
        if (!available) {
            JalmeNoMod.LOGGER.warn("[JalmeNo] RegionGuard nicht verfügbar – Validierung übersprungen für: " + regionName);
            // When the lookups failed, the name is accepted as existing. The same happens for a
            // null manager or an exception below, so callers never block on a missing region mod.
            return true;
        }

        try {
            Object manager = getManager(level);
            if (manager == null) {
                JalmeNoMod.LOGGER.warn("[JalmeNo] RegionManager null – Validierung übersprungen für: " + regionName);
                return true;
            }
            boolean exists = (Boolean) hasRegionMethod.invoke(manager, regionName);
            if (!exists) JalmeNoMod.LOGGER.info("[JalmeNo] Region nicht gefunden: '" + regionName + "'");
            return exists;

        } catch (Exception e) {
            JalmeNoMod.LOGGER.error("[JalmeNo] Fehler bei regionExists: " + e.getMessage());
            return true;
        }
    }

    public static Set<String> getAllRegionNames(ServerLevel level) {
        init();
        if (!available) return Collections.emptySet();

        try {
            Object manager = getManager(level);
            if (manager == null) return Collections.emptySet();
            @SuppressWarnings("unchecked")
            Map<String, ?> regions = (Map<String, ?>) regionsMethod.invoke(manager);
            if (regions == null) return Collections.emptySet();
            // The keys are copied into a new HashSet, so callers get their own set rather than a
            // view of the manager's map.
            return new HashSet<>(regions.keySet());

        } catch (Exception e) {
            JalmeNoMod.LOGGER.error("[JalmeNo] Fehler beim Abrufen aller Regionen: " + e.getMessage());
            return Collections.emptySet();
        }
    }

    /**
     * name comes from the region's id(), ownerUUID is the first owner returned by the set's
     * iterator, and allOwners is the full set returned by owners().
     */
    public record RegionInfo(String name, UUID ownerUUID, Set<UUID> allOwners) {}
}
