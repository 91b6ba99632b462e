package com.cytalix.firecontrolcompat.sonar;

/**
 * Holds the last accepted sonar selection inputs: the two frequency item strings and the
 * normal, advanced and wireless remote keys. Null inputs are stored as empty strings.
 */
public final class SonarSelectInputState {
    /**
     * Static state, so there is one selection for the whole process, not one per controller or
     * player.
     */
    private static String first = "";
    private static String second = "";
    private static String normalKey = "";
    private static String advancedKey = "";
    private static String wirelessKey = "";

    private SonarSelectInputState() {
    }

    /**
     * All five values are replaced together, and null arguments become empty strings.
     */
    public static void accept(String firstItem, String secondItem, String normal, String advanced,
                              String wireless) {
        first = clean(firstItem);
        second = clean(secondItem);
        normalKey = clean(normal);
        advancedKey = clean(advanced);
        wirelessKey = clean(wireless);
    }

    public static String wirelessKey() {
        return wirelessKey;
    }

    public static String first() {
        return first;
    }

    public static String second() {
        return second;
    }

    public static String normalKey() {
        return normalKey;
    }

    public static String advancedKey() {
        return advancedKey;
    }

    private static String clean(String source) {
        return source == null ? "" : source;
    }
}
