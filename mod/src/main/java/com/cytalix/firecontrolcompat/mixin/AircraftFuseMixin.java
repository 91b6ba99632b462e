/*
 * Redirects the guidance handler's fuse call so that a miss by SableMissileFuze's own check gets a
 * second test. For each passenger ID, a position is resolved through ShaolibBridge for IDs it
 * recognises, or otherwise from a live entity in the level. A hit is reported when that position
 * lies within rangeBlocks of the segment between the previous and current missile positions.
 * Testing the whole segment catches targets passed between ticks, which an end-point check alone
 * would miss.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.MianbaoAircraftGuidanceHandler;
import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.hooya.stabilizedturret.content.controller.SableMissileFuze;
import com.cytalix.firecontrolcompat.ShaolibBridge;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 空空导弹引信。
 *
 * <p>原判定未命中时再补判一次：目标可以是 SHAOLIB 虚拟 ID 或实体，取目标位置到导弹上一位置与当前位置
 * 所连线段的最近距离，不超过引信范围即视为命中。
 */
@Mixin(MianbaoAircraftGuidanceHandler.class)
public abstract class AircraftFuseMixin {

    @Redirect(method = "tick",
            at = @At(value = "INVOKE",
                    target = "Lcom/hooya/stabilizedturret/content/controller/SableMissileFuze;"
                            + "anyCenterOfMassWithinRange(Lnet/minecraft/server/level/ServerLevel;"
                            + "Ljava/util/Collection;Lnet/minecraft/world/phys/Vec3;"
                            + "Lnet/minecraft/world/phys/Vec3;D)Z"))
    private static boolean firecontrolcompat$aircraftFuse(ServerLevel level, Collection<UUID> passengers,
            Vec3 prevLiveCmBlock, Vec3 liveCm, double rangeBlocks) {
        // The original result wins; only its false answer triggers the fallback.
        if (SableMissileFuze.anyCenterOfMassWithinRange(level, passengers,
                prevLiveCmBlock, liveCm, rangeBlocks)) {
            return true;
        }
        // A null level or passenger collection, or a non-positive range, yields no hit.
        if (level == null || passengers == null || rangeBlocks <= 0.0D) {
            return false;
        }
        // Squared distances avoid a square root; a range of 3 compares against 9.
        double rangeSq = rangeBlocks * rangeBlocks;
        for (UUID id : passengers) {
            Vec3 entityPos = null;
            if (ShaolibBridge.isShaolibId(id)) {
                entityPos = ShaolibBridge.position(id);
            } else {
                Entity e = level.getEntity(id);
                if (e != null && e.isAlive()) {
                    entityPos = MianbaoMissileCompat.getWorldPosition(e);
                }
            }
            if (entityPos != null
                    && distanceToSegmentSqr(entityPos, prevLiveCmBlock, liveCm) <= rangeSq) {
                return true;
            }
        }
        return false;
    }

    /** 点到线段的距离平方；线段退化为点时取到起点的距离。 */
    private static double distanceToSegmentSqr(Vec3 probe, Vec3 prevLiveCmBlock, Vec3 liveCm) {
        Vec3 chord = liveCm.subtract(prevLiveCmBlock);
        double len2 = chord.lengthSqr();
        // A near-zero chord length is treated as a point, which avoids dividing by almost nothing
        // below.
        if (len2 < 1.0e-12D) {
            return probe.distanceToSqr(prevLiveCmBlock);
        }
        // t is the projection of the probe onto the chord. For a segment from (0,0,0) to (10,0,0)
        // and probe (4,3,0): len2 = 100, t = 0.4, nearest point (4,0,0), distance squared 9, so
        // range 3 hits. Probe (-2,1,0) gives t = -0.2, which is clamped to 0, giving distance
        // squared 5.
        double t = probe.subtract(prevLiveCmBlock).dot(chord) / len2;
        t = Math.max(0.0D, Math.min(1.0D, t));
        Vec3 nearest = prevLiveCmBlock.add(chord.scale(t));
        return probe.distanceToSqr(nearest);
    }
}
