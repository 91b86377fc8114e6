/* Stand-in for the platform: the shared cache of the application servers, as named regions of string values. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Caches {

    private static final Map<String, Map<String, String>> REGIONS = new ConcurrentHashMap<>();

    private Caches() {
    }

    /** The values of a region (created empty when missing). */
    public static Map<String, String> region(String name) {
        return REGIONS.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    public static void removeRegion(String name) {
        REGIONS.remove(name);
    }

    /** Empties every region (the stand-in host does this on a fresh start). */
    public static void clearAll() {
        REGIONS.clear();
    }
}
