package com.cytalix.firecontrolcompat.compat.yuushya;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;

import rbasamoyai.createbigcannons.CBCCompatTransformers;
import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlock;

/**
 * Corrects where a shell fired from a show big cannon barrel spawns: just past the furthest show
 * barrel along the firing line.
 */
public final class YuushyaMuzzlePlacement {
    /** Distance past the last barrel's centre at which the shell spawns. */
    private static final double MOUTH_OFFSET = 0.6;

    /** How far off the firing line a barrel may sit and still count. */
    private static final double LINE_TOLERANCE = 1.5;

    /** How far along the firing line barrels are searched. */
    private static final double REACH = 12.0;

    private YuushyaMuzzlePlacement() {
    }

    /**
     * {@code position}, moved to the show barrel's mouth when one is being fired, then passed through
     * {@link CBCCompatTransformers#transformVec3} with {@code motion}.
     */
    public static Vec3 adjust(Contraption contraption, Direction direction, Level level, Vec3 position, Vec3 motion) {
        Vec3 mouth = mouthPosition(contraption, direction, position);
        // With no mouth found, the original position still goes through transformVec3.
        return CBCCompatTransformers.transformVec3(level, mouth == null ? position : mouth, motion);
    }

    /**
     * The world position just past the furthest show barrel on the firing line, or {@code null} when
     * the position should stay as it is: no show barrel on the line, or a stock cannon block further
     * along than it.
     */
    private static Vec3 mouthPosition(Contraption contraption, Direction direction, Vec3 seatWorld) {
        if (contraption == null || direction == null || seatWorld == null) {
            return null;
        }
        // A NaN or infinite seat position would poison every depth below.
        if (!Double.isFinite(seatWorld.x) || !Double.isFinite(seatWorld.y) || !Double.isFinite(seatWorld.z)) {
            return null;
        }
        if (!YuushyaBigCannonCompat.isAvailable()) {
            return null;
        }

        AbstractContraptionEntity entity = contraption.entity;
        if (entity == null) {
            return null;
        }

        Vec3 axis = directionOf(entity, direction);
        if (axis == null) {
            return null;
        }

        Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = contraption.getBlocks();
        if (blocks == null || blocks.isEmpty()) {
            return null;
        }

        Vec3 tip = null;
        double tipDepth = Double.NEGATIVE_INFINITY;
        double stockDepth = Double.NEGATIVE_INFINITY;
        for (Map.Entry<BlockPos, StructureTemplate.StructureBlockInfo> entry : blocks.entrySet()) {
            StructureTemplate.StructureBlockInfo info = entry.getValue();
            if (info == null) {
                continue;
            }
            // Only show barrels and stock big cannon blocks matter; every other block is ignored.
            boolean showBarrel = YuushyaBigCannonCompat.isBigCannonBarrel(info.state());
            if (!showBarrel && !(info.state().getBlock() instanceof BigCannonBlock)) {
                continue;
            }

            // Block centres are turned into world space at partial tick 0, matching directionOf.
            Vec3 center = entity.toGlobalVector(Vec3.atCenterOf(entry.getKey()), 0.0F);
            Vec3 relative = center.subtract(seatWorld);
            // depth is the distance along the unit firing axis. For example, a centre 3 ahead and
            // 0.5 to the side gives depth 3 and off-line 0.5, so it counts.
            double depth = relative.dot(axis);
            if (depth < 0.0 || depth > REACH) {
                continue; // behind the start, or out of reach
            }
            // Perpendicular distance from the firing line.
            if (relative.subtract(axis.scale(depth)).length() > LINE_TOLERANCE) {
                continue; // off the firing line
            }

            if (showBarrel) {
                if (depth > tipDepth) {
                    tipDepth = depth;
                    tip = center;
                }
            } else if (depth > stockDepth) {
                stockDepth = depth;
            }
        }

        // A stock cannon block further along the line keeps the original position.
        if (tip == null || stockDepth > tipDepth) {
            return null;
        }
        // A tip at depth 4 gives a spawn at depth 4.6, which is 0.1 past the barrel's face.
        return tip.add(axis.scale(MOUTH_OFFSET));
    }

    /**
     * The world-space unit vector of a contraption-local direction, or {@code null} when it degenerates.
     */
    private static Vec3 directionOf(AbstractContraptionEntity entity, Direction bearing) {
        // Transforming two points and subtracting cancels the translation, leaving only the
        // rotated direction.
        Vec3 origin = Vec3.atCenterOf(BlockPos.ZERO);
        Vec3 step = entity.toGlobalVector(origin.add(bearing.getStepX(), bearing.getStepY(), bearing.getStepZ()), 0.0F)
                .subtract(entity.toGlobalVector(origin, 0.0F));
        // A squared length under 1e-6 (about 0.001 long) is treated as no usable direction.
        return step.lengthSqr() < 1e-6 ? null : step.normalize();
    }
}
