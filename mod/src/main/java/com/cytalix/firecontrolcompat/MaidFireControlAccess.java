/*
 * Hooks that store a radar-locked sub-level id and apply the aim direction.
 */
package com.cytalix.firecontrolcompat;

import java.util.UUID;

public interface MaidFireControlAccess {
    void firecontrolcompat$setRadarLockedSubLevelId(UUID id);
    void firecontrolcompat$applyAimDirection();
}
