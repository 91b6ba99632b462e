/*
 * Holds the radar screen name and a map from radar ids to threat names.
 */
package com.cytalix.firecontrolcompat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Holds the radar screen name and the names given to threats. */
public final class RadarNameState {

    private RadarNameState() {}

    private static volatile String screenName = "";
    private static final Map<UUID, String> THREAT_NAMES = new ConcurrentHashMap<>();

    public static String screenName() { return screenName; }

    public static void applyScreenName(String name) {
        // Null becomes an empty string, so screenName never returns null.
        screenName = name == null ? "" : name;
    }

    public static void applyThreatNames(Map<UUID, String> names) {
        // Replaces every name rather than merging; a null map leaves none.
        THREAT_NAMES.clear();
        if (names != null) THREAT_NAMES.putAll(names);
    }

    public static String threatName(UUID radarId) {
        // A null id, or an id with no name, gives an empty string.
        return radarId == null ? "" : THREAT_NAMES.getOrDefault(radarId, "");
    }
}
