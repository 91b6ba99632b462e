package com.cytalix.firecontrolcompat.sonar;

import net.minecraft.world.phys.Vec3;

/**
 * One contact on the scope at a world position.
 */
public record SonarContact(SonarKind kind, Vec3 position, int echo) {
    /**
     * A contact made this way has an echo of 0.
     */
    public SonarContact(SonarKind kind, Vec3 position) {
        this(kind, position, 0);
    }
}
