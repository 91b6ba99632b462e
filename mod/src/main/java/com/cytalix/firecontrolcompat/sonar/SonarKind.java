package com.cytalix.firecontrolcompat.sonar;

/**
 * What a sonar can hear, each kind with its {@link SonarWeight}.
 */
public enum SonarKind {
    MOB(SonarWeight.LIGHT),
    AMMO(SonarWeight.LIGHT),
    /** Terrain echoes. */
    WORLD(SonarWeight.LIGHT),
    BODY(SonarWeight.MEDIUM),
    MACHINE(SonarWeight.MEDIUM),
    TORPEDO(SonarWeight.MEDIUM),
    MISSILE(SonarWeight.MEDIUM),
    GUNFIRE(SonarWeight.HEAVY),
    /** A sonar's own outgoing ping in active mode. */
    PING(SonarWeight.HEAVY);

    private final SonarWeight weight;

    SonarKind(SonarWeight weight) {
        this.weight = weight;
    }

    public SonarWeight weight() {
        return weight;
    }

    /** The kind with the given ordinal, or {@link #BODY} when it is out of range. */
    public static SonarKind byOrdinal(int ordinal) {
        SonarKind[] values = values();
        // An out-of-range ordinal yields BODY instead of throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : BODY;
    }
}
