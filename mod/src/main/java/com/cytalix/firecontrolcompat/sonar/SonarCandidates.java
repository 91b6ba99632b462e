package com.cytalix.firecontrolcompat.sonar;

import com.hooya.stabilizedturret.network.BindingSessionPayload;
import com.cytalix.firecontrolcompat.SubLevelPositions;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Adds nearby tracked sonars to a binding session's candidate list.
 */
public final class SonarCandidates {
    private static final double REACH = 96.0;
    /** Upper bound on the size of the whole session list. */
    private static final int MAX_SESSION = 1024;

    private SonarCandidates() {
    }

    /**
     * Returns candidates for every tracked sonar in the same root level within {@link #REACH} of the
     * offering block, skipping positions already in the session and staying within
     * {@link #MAX_SESSION} entries overall.
     *
     * @param handLevel the offering block's level
     * @param handPos   the offering block's position
     * @param session   the existing candidates
     */
    public static List<BindingSessionPayload.Candidate> add(
        Level handLevel,
        BlockPos handPos,
        List<BindingSessionPayload.Candidate> session
    ) {
        List<BindingSessionPayload.Candidate> added = new ArrayList<>();
        if (handLevel == null || handPos == null || session == null) return added;
        // This is the room left in the session. For example, with 1000 entries at most 24 are
        // added.
        int cap = MAX_SESSION - session.size();
        if (cap <= 0) return added;
        Vec3 from = SubLevelPositions.worldCenter(handLevel, handPos);
        Level root = SonarLog.rootLevel(handLevel);
        for (SonarBlockEntity sonar : SonarTracker.all()) {
            if (added.size() >= cap) break;
            Level sl = sonar.getLevel();
            if (sl == null || sonar.isRemoved()
                || SonarLog.rootLevel(sl) != root) continue;
            BlockPos pos = sonar.getBlockPos().immutable();
            // Only the existing session is checked for duplicates, not the entries added in this
            // call.
            if (present(session, pos)) continue;
            Vec3 to = SubLevelPositions.worldCenter(sl, pos);
            // The comparison uses squared distances, 96 × 96 = 9216.
            if (to.distanceToSqr(from) > REACH * REACH) continue;
            added.add(new BindingSessionPayload.Candidate(
                pos,
                SonarTracker.subLevelOf(sonar),
                sonar.isBoundTo(handPos, null)
            ));
        }
        return added;
    }

    private static boolean present(List<BindingSessionPayload.Candidate> session, BlockPos pos) {
        for (BindingSessionPayload.Candidate candidate : session) {
            // This is a linear scan over up to MAX_SESSION entries for each sonar.
            if (candidate.pos().equals(pos)) return true;
        }
        return false;
    }
}
