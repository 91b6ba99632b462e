/*
 * On each server-side explosion, it collects entities near the blast center and gives each one a
 * single 2000-point explosion-damage hit, logging each result. The entity query uses a cube of
 * side 24 around the center. isFlyingPackOrdnance then narrows that to a sphere of radius 12 and
 * keeps only live, non-spectator, airborne mianbaos_modernwarfare entities that are not remote
 * visuals.
 */
package com.cytalix.firecontrolcompat;

import com.cytalix.firecontrolcompat.client.MissileVisualSupport;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/** Sets off airborne mianbao ordnance caught within range of an explosion. */
@EventBusSubscriber(modid = "firecontrolcompat")
public final class OrdnanceCookOff {
    private static final double COOK_OFF_RANGE = 12.0D;
    private static final float COOK_OFF_DAMAGE = 2000.0F;
    private OrdnanceCookOff() {}
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        if (level == null || level.isClientSide()) return;

        Vec3 origin = event.getExplosion().center();
        if (origin == null) return;
        // The range is squared so the filter can compare squared distances without a square root.
        // With a range of 12 the limit is 144: an offset of (8, 8, 0) gives 128 and is kept, while
        // the box corner (12, 12, 12) gives 432 and is dropped.
        double rangeSquared = COOK_OFF_RANGE * COOK_OFF_RANGE;
        List<Entity> rounds = level.getEntities((Entity) null,
                new AABB(origin.x - COOK_OFF_RANGE, origin.y - COOK_OFF_RANGE, origin.z - COOK_OFF_RANGE,
                        origin.x + COOK_OFF_RANGE, origin.y + COOK_OFF_RANGE, origin.z + COOK_OFF_RANGE),
                entity -> isFlyingPackOrdnance(entity, origin, rangeSquared));

        for (Entity round : rounds) {
            // Each hit has its own try, so an exception or a missing class (LinkageError) on one
            // round is logged and the remaining rounds are still hit.
            try {
                round.hurt(level.damageSources().explosion(null, null), COOK_OFF_DAMAGE);
                FireControlCompat.LOGGER.info("[firecontrolcompat] cook-off type={} pos={}",
                        BuiltInRegistries.ENTITY_TYPE.getKey(round.getType()), round.position());
            } catch (RuntimeException | LinkageError error) {
                FireControlCompat.LOGGER.info("[firecontrolcompat] cook-off failed type={} error={}",
                        BuiltInRegistries.ENTITY_TYPE.getKey(round.getType()), error.toString());
            }
        }
    }

    private static boolean isFlyingPackOrdnance(Entity entity, Vec3 origin, double rangeSquared) {
        if (entity == null || entity.isRemoved() || entity.isSpectator()) return false;
        if (entity.position().distanceToSqr(origin) > rangeSquared) return false;
        ResourceLocation typeKey = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // A type with no registry key, a grounded entity, or a remote visual copy is never treated
        // as cook-off ordnance.
        return typeKey != null
                && "mianbaos_modernwarfare".equals(typeKey.getNamespace())
                && !entity.onGround()
                && !MissileVisualSupport.isRemoteVisual(entity);
    }
}
