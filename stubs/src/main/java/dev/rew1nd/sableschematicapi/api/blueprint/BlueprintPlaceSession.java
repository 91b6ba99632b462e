// Stand-in for Sable Schematic API's placing session: the sub-levels a blueprint has been printed as so far.
package dev.rew1nd.sableschematicapi.api.blueprint;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public interface BlueprintPlaceSession {
    /** The sub-level printed for a blueprint sub-level, or null. */
    ServerSubLevel placedSubLevel(int blueprintSubLevelId);
}
