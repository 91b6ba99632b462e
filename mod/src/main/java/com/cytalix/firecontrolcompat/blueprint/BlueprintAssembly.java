package com.cytalix.firecontrolcompat.blueprint;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Turns the blueprint's assembly links into per-sub-level transforms, read from the schematic's
 * own NBT:
 *
 * <ul>
 *   <li>{@code swivel_bearing.links}: a plate's offset is its bearing's resolved offset plus the
 *       difference between the bearing block centre and the plate block centre, chained
 *       depth-first.
 *   <li>{@code weld_constraints.entries}: the rotation {@code R = Ra · Rb^T} (or its transpose,
 *       whichever maps {@code normal_b} onto {@code normal_a}) and the shift
 *       {@code anchor_a - R·anchor_b} place body B relative to body A.
 * </ul>
 *
 * <p>Sub-levels that no weld places keep their swivel offset as a pure translation; the basis
 * sub-level stays at the origin.
 */
final class BlueprintAssembly {

    /**
     * Tracing is on by default; only the value "false" (any case) in the system property turns it
     * off, and any other value leaves it on.
     */
    private static final boolean TRACE = !"false".equalsIgnoreCase(System.getProperty("sableexport.assemblyTrace", "true"));

    /** A sub-level's world placement: {@code worldPos = R·localPos + translation}. */
    static final class Placement {
        float[][] rotation = identity3();
        Vector3f translation = new Vector3f();

        /**
         * Only the diagonal and the translation are checked. For an orthonormal rotation a unit
         * diagonal forces every off-diagonal entry to zero, so this is enough to tell a placement
         * that no weld has moved.
         */
        boolean isIdentity() {
            return Math.abs(translation.x) < 1e-6f && Math.abs(translation.y) < 1e-6f
                    && Math.abs(translation.z) < 1e-6f
                    && Math.abs(rotation[0][0] - 1) < 1e-6f && Math.abs(rotation[1][1] - 1) < 1e-6f
                    && Math.abs(rotation[2][2] - 1) < 1e-6f;
        }
    }

    private BlueprintAssembly() {
    }

    /** {@code subLevelId -> Placement} for every sub-level in the given blueprint. */
    static Map<Integer, Placement> compute(CompoundTag root, int subLevelCount) {
        // Insertion order keeps the keys in 0..subLevelCount-1 order for callers that iterate the
        // result.
        Map<Integer, Placement> placements = new LinkedHashMap<>();
        // Every id in range is filled in up front, so the lookups below return null only for ids
        // outside 0..subLevelCount-1.
        for (int i = 0; i < subLevelCount; i++) placements.put(i, new Placement());

        // A missing tag reads as an empty compound or list, so a blueprint without these sections
        // yields no bearings and no welds.
        CompoundTag globalExtra = root.getCompound("global_extra_data");
        ListTag subLevels = root.getList("sub_levels", Tag.TAG_COMPOUND);

        // The basis sub-level is the first part with any block AND a zero relative_pose position.
        // A weld whose body B is the basis is skipped, so the basis keeps an identity transform.
        // Empty parts are never the basis.
        int basis = -1;
        // Stays -1 if no part qualifies; then no weld is skipped on the basis rule.
        for (int i = 0; i < subLevels.size(); i++) {
            CompoundTag sub = subLevels.getCompound(i);
            if (sub.getList("blocks", Tag.TAG_COMPOUND).isEmpty()) continue;
            CompoundTag pos = sub.getCompound("relative_pose").getCompound("position");
            if (Math.abs(pos.getFloat("x")) < 1e-6f && Math.abs(pos.getFloat("y")) < 1e-6f
                    && Math.abs(pos.getFloat("z")) < 1e-6f) {
                basis = i;
                break;
            }
        }
        if (TRACE) System.out.printf("[assembly] basis sub = %d%n", basis);

        // Swivel bearings: the plate's sub-level hangs off the bearing's sub-level, offset by the
        // bearing block centre minus the plate block centre (block + 0.5 each).
        ListTag bearingLinks = globalExtra.getCompound("sable_schematic_api:simulated/swivel_bearing")
                .getList("links", Tag.TAG_COMPOUND);
        Map<Integer, Integer> bearingParent = new HashMap<>();
        Map<Integer, Vector3f> plugOffset = new HashMap<>();
        for (int i = 0; i < bearingLinks.size(); i++) {
            CompoundTag link = bearingLinks.getCompound(i);
            CompoundTag ref = link.getCompound("bearing_ref");
            CompoundTag plate = link.getCompound("plate_ref");
            if (ref.isEmpty() || plate.isEmpty()) continue;
            int a = ref.getInt("sub_level_id");
            int b = plate.getInt("sub_level_id");
            // A self-link would make a sub-level its own bearing parent.
            if (a == b) continue;
            Vector3f offA = refPoint(ref);
            Vector3f offB = refPoint(plate);
            if (offA == null || offB == null) continue;
            // The first link for a given plate wins and later ones are ignored. Both maps are
            // filled together, so a parent always has a matching plug offset.
            bearingParent.putIfAbsent(b, a);
            // Example: bearing local_pos (2,3,4) gives centre (2.5,3.5,4.5); plate local_pos
            // (0,0,0) gives (0.5,0.5,0.5); the plug is (2,3,4).
            plugOffset.putIfAbsent(b, new Vector3f(offA).sub(offB));
        }
        Map<Integer, Vector3f> swivel = new HashMap<>();
        // The cache is shared across calls, but each top-level call gets a fresh in-progress set.
        for (int i = 0; i < subLevels.size(); i++) resolveSwivel(i, bearingParent, plugOffset, swivel, new HashSet<>());
        if (TRACE) {
            for (int i = 0; i < subLevels.size(); i++) {
                System.out.printf("[assembly] sub%d swivelOffset=%s%n", i, vec3(swivel.getOrDefault(i, new Vector3f())));
            }
        }

        ListTag weldEntries = globalExtra.getCompound("synaxis:sable_blueprint/weld_constraints")
                .getList("entries", Tag.TAG_COMPOUND);

        // Welds apply in list order. A later weld with the same body B replaces an earlier one's
        // rotation and translation.
        for (int i = 0; i < weldEntries.size(); i++) {
            CompoundTag weld = weldEntries.getCompound(i);
            CompoundTag refA = weld.getCompound("body_a_ref");
            CompoundTag refB = weld.getCompound("body_b_ref");
            if (refA.isEmpty() || refB.isEmpty()) continue;

            int idA = refA.getInt("sub_level_id");
            int idB = refB.getInt("sub_level_id");
            if (idA == idB) continue;
            // Only B is tested, so a weld with the basis as body A still places its other body.
            if (idB == basis) {
                if (TRACE) System.out.printf("[assembly] weld %d a=%d b=%d: b is the basis, skip%n", i, idA, idB);
                continue;
            }

            // The claimed direction rotation: R = Ra · Rb^T. Use R if it maps normal_b onto
            // normal_a, otherwise R^T.
            float[][] ra = quatToMatrix(weld.getCompound("frame_a"));
            float[][] rb = quatToMatrix(weld.getCompound("frame_b"));
            Vector3f na = vec(weld.getCompound("normal_a"));
            Vector3f nb = vec(weld.getCompound("normal_b"));

            float[][] direct = mul3(ra, transpose3(rb)); // R
            float[][] transposed = transpose3(direct);      // R^T
            boolean directOk = mapsOnto(direct, nb, na);
            boolean transposedOk = mapsOnto(transposed, nb, na);
            // If both candidates fit, for example a normal lying along the rotation axis, R is
            // preferred. If neither fits, R^T is used and the warning below is logged.
            float[][] rot = directOk ? direct : transposed;

            // Shift so that B's rotated anchor lands on A's anchor.
            Vector3f anchorA = vec(weld.getCompound("anchor_a"));
            Vector3f anchorB = vec(weld.getCompound("anchor_b"));
            // This makes R·anchor_b + shift equal anchor_a. Example: with R = identity, anchor_a
            // (1,0,0) and anchor_b (0,2,0) give a shift of (1,-2,0).
            Vector3f shift = new Vector3f(anchorA).sub(apply3(rot, anchorB.x, anchorB.y, anchorB.z));

            if (TRACE) {
                System.out.printf("[assembly] weld %d a=%d b=%d  R=%s%n"
                                + "    plain maps nb->na: %s, transpose: %s, using %s%n"
                                + "    R*nb=%s  nb=%s na=%s%n"
                                + "    anchorA=%s anchorB=%s R*anchorB=%s shift=%s%n",
                        i, idA, idB, fmt(rot), directOk, transposedOk, (directOk ? "R" : "R^T"),
                        vec3(apply3(rot, nb.x, nb.y, nb.z)), vec3(nb), vec3(na),
                        vec3(anchorA), vec3(anchorB), vec3(apply3(rot, anchorB.x, anchorB.y, anchorB.z)), vec3(shift));
            }
            // This only warns; the placement is still applied with R^T.
            if (!directOk && !transposedOk) {
                BlueprintExporter.LOGGER.warn("weld {}: neither R nor R^T maps normal_b {} onto normal_a {} - "
                                + "the frame quaternions and the normals disagree",
                        i, vec3(nb), vec3(na));
            }

            // Apply to B, carrying its swivel offset through the weld rotation.
            Placement b = placements.get(idB);
            // Ids outside 0..subLevelCount-1 have no placement and are dropped.
            if (b == null) continue;
            b.rotation = rot;
            Vector3f swB = swivel.getOrDefault(idB, new Vector3f());
            Vector3f rsw = apply3(rot, swB.x, swB.y, swB.z);
            // t = R·swivel_B + shift. Only B's own swivel offset is used here; A's offset is not
            // added.
            b.translation = new Vector3f(rsw).add(shift);
            if (TRACE) System.out.printf("[assembly]   sub%d placement t=%s%n", idB, vec3(b.translation));
        }

        // Anything still unwelded keeps its bearing offset translation-only (rotation stays
        // identity); the basis stays at the origin.
        for (Map.Entry<Integer, Vector3f> e : swivel.entrySet()) {
            Placement p = placements.get(e.getKey());
            // A welded part whose result happens to be exactly the identity is also treated as
            // unwelded here and gets its swivel offset.
            if (p != null && e.getKey() != basis && p.isIdentity()) {
                // A copy is stored so the placement does not alias the swivel cache.
                p.translation = new Vector3f(e.getValue());
            }
        }

        return placements;
    }

    /**
     * Depth-first resolution of a sub-level's swivel offset: a part without a bearing parent gets
     * the origin, every other part gets its bearing's resolved offset plus the plug between them.
     * The in-progress guard stops a cyclic link from recursing forever.
     */
    private static Vector3f resolveSwivel(int id, Map<Integer, Integer> bearingParent, Map<Integer, Vector3f> plugOffset,
                                          Map<Integer, Vector3f> resolved, Set<Integer> inProgress) {
        Vector3f hit = resolved.get(id);
        if (hit != null) return hit;
        // In a cycle, the first part reached again is cached as the origin for the chain below it.
        // The cache entry is then overwritten with its own result as the recursion unwinds.
        if (inProgress.contains(id) || !bearingParent.containsKey(id)) {
            Vector3f origin = new Vector3f();
            resolved.put(id, origin);
            return origin;
        }
        inProgress.add(id);
        Vector3f parent = resolveSwivel(bearingParent.get(id), bearingParent, plugOffset, resolved, inProgress);
        // Non-null, because every id in bearingParent was given a plug offset at the same time.
        Vector3f mine = new Vector3f(parent).add(plugOffset.get(id));
        resolved.put(id, mine);
        return mine;
    }

    /** Does {@code r} carry {@code fromVec} onto {@code toVec}, within a distance of 0.05? */
    private static boolean mapsOnto(float[][] r, Vector3f fromVec, Vector3f toVec) {
        // The 0.05 tolerance is an absolute distance, so it is looser relative to short vectors.
        return apply3(r, fromVec.x, fromVec.y, fromVec.z).distance(toVec) < 0.05f;
    }

    /** {@code local_pos} + 0.5 = the block's centre in its own sub-level frame. */
    private static Vector3f refPoint(CompoundTag ref) {
        CompoundTag lp = ref.getCompound("local_pos");
        // Null makes the caller skip the whole link.
        if (lp.isEmpty()) return null;
        return new Vector3f(lp.getFloat("x") + 0.5f, lp.getFloat("y") + 0.5f, lp.getFloat("z") + 0.5f);
    }

    private static Vector3f vec(CompoundTag c) {
        return new Vector3f(c.getFloat("x"), c.getFloat("y"), c.getFloat("z"));
    }

    /**
     * Quaternion ({@code x, y, z, w}) to a 3x3 rotation matrix, normalised first; a near-zero
     * quaternion gives the identity.
     */
    private static float[][] quatToMatrix(CompoundTag q) {
        float x = q.getFloat("x");
        float y = q.getFloat("y");
        float z = q.getFloat("z");
        float w = q.getFloat("w");
        float n = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        // A missing quaternion reads as all zeros and lands here.
        if (n < 1e-12f) return identity3();
        x /= n;
        y /= n;
        z /= n;
        w /= n;
        // Row-major, acting on column vectors, to match apply3.
        return new float[][]{
                {1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w)},
                {2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w)},
                {2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y)}};
    }

    private static float[][] identity3() {
        return new float[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    }

    private static float[][] mul3(float[][] a, float[][] b) {
        float[][] r = new float[3][3];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                r[i][j] = a[i][0] * b[0][j] + a[i][1] * b[1][j] + a[i][2] * b[2][j];
        return r;
    }

    private static float[][] transpose3(float[][] m) {
        float[][] t = new float[3][3];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                t[i][j] = m[j][i];
        return t;
    }

    static Vector3f apply3(float[][] m, float x, float y, float z) {
        return new Vector3f(
                m[0][0] * x + m[0][1] * y + m[0][2] * z,
                m[1][0] * x + m[1][1] * y + m[1][2] * z,
                m[2][0] * x + m[2][1] * y + m[2][2] * z);
    }

    private static String fmt(float[][] m) {
        return String.format("[%.2f %.2f %.2f | %.2f %.2f %.2f | %.2f %.2f %.2f]",
                m[0][0], m[0][1], m[0][2], m[1][0], m[1][1], m[1][2], m[2][0], m[2][1], m[2][2]);
    }

    private static String vec3(Vector3f v) {
        return String.format("(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
    }

    /** Copies the placement's rotation entries and translation into a JOML 4x4 matrix. */
    static Matrix4f toMatrix(Placement p) {
        Matrix4f m = new Matrix4f();
        m.m00(p.rotation[0][0]).m01(p.rotation[1][0]).m02(p.rotation[2][0]);
        m.m10(p.rotation[0][1]).m11(p.rotation[1][1]).m12(p.rotation[2][1]);
        m.m20(p.rotation[0][2]).m21(p.rotation[1][2]).m22(p.rotation[2][2]);
        // Column 3 is where JOML keeps the translation of an affine matrix; the new Matrix4f
        // starts as the identity, so m33 is already 1.
        m.m30(p.translation.x).m31(p.translation.y).m32(p.translation.z);
        return m;
    }
}
