// Stand-in for Sable's EntityMovementExtension: what Sable's mixin gives entities to track the sub-level they move on.
package dev.ryanhcode.sable.mixinterface.entity.entity_sublevel_collision;

import dev.ryanhcode.sable.sublevel.SubLevel;

public interface EntityMovementExtension {
    void sable$setTrackingSubLevel(SubLevel subLevel);
}
