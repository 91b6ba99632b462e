package com.cytalix.firecontrolcompat;

/**
 * Single volatile flag recording whether the sonar group has been added.
 */
public final class SonarGroupState {

    /**
     * volatile makes a write on one thread visible to reads on any other thread.
     */
    public static volatile boolean added = false;

    private SonarGroupState() {
    }
}
