/*
 * Tests for SpyglassMarkRay against sonar-style hulls: one-block columns of stone put into the
 * overworld at chosen x positions along z 5000. The tests check which hull a ray from an eye point
 * picks, that the hull under the marker's feet is skipped, and that terrain between the eye and
 * the hit blocks the mark. The cleanup list collects hull removals and block removals, which
 * clear() runs after each test.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.SpyglassMarkRay;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SpyglassMarkTest {
    private static final Vec3 EAST = new Vec3(1, 0, 0);

    private final Start game = Start.boot(Dist.CLIENT);
    private final ServerLevel level = game.server.overworld();
    /**
     * Each hull() call and each placed block adds its own undo action here.
     */
    private final List<Runnable> cleanup = new ArrayList<>();

    @AfterEach
    void clear() {
        cleanup.forEach(Runnable::run);
    }

    /** A hull whose plot spans 0..height-1 upwards at local x = z = 0, placed at x, 64, 5000; stone at the given heights. */
    private SubLevel hull(double x, int height, int... stone) {
        UUID id = UUID.randomUUID();
        ServerLevel plot = new ServerLevel(game.server,
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("test", id.toString())));
        for (int y : stone) {
            plot.setBlockAndUpdate(new BlockPos(0, y, 0), Blocks.STONE.defaultBlockState());
        }
        SubLevel hull = new SubLevel(id, plot);
        hull.logicalPose().position().set(x, 64, 5000);
        hull.getPlot().setBoundingBox(new BoundingBox3i(0, 0, 0, 0, height - 1, 0));
        SubLevelContainer.getContainer(level).add(hull);
        cleanup.add(hull::markRemoved);
        return hull;
    }

    @Test
    void theRayPicksTheNearestHullItTouchesNotOneItOnlyPassesThrough() {
        // This hull spans world y 64 to 67 with stone only at local 2, world 66, so the ray at y
        // 64.5 passes through its box without touching a block; the first hull it touches is the
        // one at x 40.
        hull(20, 3, 2);
        SubLevel touched = hull(40, 1, 0);
        hull(60, 1, 0);

        // The third argument is a feet position, as the next test shows; Vec3.ZERO lies far from
        // every hull here.
        SpyglassMarkRay.Hit hit = SpyglassMarkRay.find(level, new Vec3(0, 64.5, 5000.5), EAST, Vec3.ZERO, 4096).hit();

        assertEquals(touched.getUniqueId(), hit.structureId());
        // The hit point lies on the near face of the hull at x 40, at the ray's own height and
        // depth.
        assertEquals(0, hit.point().distanceTo(new Vec3(40, 64.5, 5000.5)), 1e-9);
    }

    @Test
    void theHullUnderTheMarkersFeetIsSkipped() {
        hull(0, 1, 0);
        SubLevel ahead = hull(30, 1, 0);

        // The eye is 5 blocks short of the hull at x 0, but the feet at y 65 stand on its stone
        // top, so that hull is skipped and the ray reports the hull at x 30.
        SpyglassMarkRay.Result result =
            SpyglassMarkRay.find(level, new Vec3(-5, 64.5, 5000.5), EAST, new Vec3(0.5, 65, 5000.5), 4096);

        assertTrue(result.ownSkipped());
        assertEquals(ahead.getUniqueId(), result.hit().structureId());
    }

    @Test
    void terrainShortOfTheHullBlocksTheMark() {
        SubLevel hull = hull(30, 1, 0);
        Vec3 eye = new Vec3(0, 64.5, 5000.5);
        SpyglassMarkRay.Hit hit = SpyglassMarkRay.find(level, eye, EAST, Vec3.ZERO, 4096).hit();
        assertEquals(hull.getUniqueId(), hit.structureId());
        assertFalse(SpyglassMarkRay.blocked(level, eye, EAST, hit));

        // The wall sits at x 10, between the eye and the hull at x 30, and its cell holds the ray
        // at y 64.5 and z 5000.5.
        BlockPos wall = new BlockPos(10, 64, 5000);
        level.setBlockAndUpdate(wall, Blocks.STONE.defaultBlockState());
        cleanup.add(() -> level.removeBlock(wall, false));
        assertTrue(SpyglassMarkRay.blocked(level, eye, EAST, hit));
    }
}
