/*
 * Holds the latest four sonar-select input values in shared static fields, with null stored as an
 * empty string so the getters never return null.
 */
package com.cytalix.firecontrolcompat.sonar;

public final class SonarSelectInputState {
    private static String first = "";
    private static String second = "";
    private static String normalKey = "";
    private static String advancedKey = "";
    private SonarSelectInputState() {}

    /**
     * All four fields are overwritten together, so an argument left null clears its value rather
     * than keeping the old one.
     */
    public static void accept(String firstItem, String secondItem, String normal, String advanced) {
        first = clean(firstItem); second = clean(secondItem); normalKey = clean(normal); advancedKey = clean(advanced);
    }

    public static String first() { return first; }
    public static String second() { return second; }
    public static String normalKey() { return normalKey; }
    public static String advancedKey() { return advancedKey; }
    private static String clean(String value) { return value == null ? "" : value; }
}
