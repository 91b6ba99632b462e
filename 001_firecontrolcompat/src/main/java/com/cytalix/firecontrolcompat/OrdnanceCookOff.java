/*
 * Kills airborne ordnance from one weapons mod near each server-side explosion. The handler builds
 * a cube around the blast centre, and the filter trims it to a sphere and checks the entity's
 * namespace, ground contact and remote-visual state. Each match takes one large explosion hit.
 * Errors are caught per entity, so one failing target does not stop the rest.
 */
package com.cytalix.firecontrolcompat;

import com.cytalix.firecontrolcompat.entity.RemoteVisualState;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/**
 * Cook-off for flying {@code mianbaos_modernwarfare} ordnance.
 *
 * <p>On a server-side {@code ExplosionEvent.Detonate}, every entity of that mod
 * within {@link #COOK_OFF_RANGE} of the blast centre that is neither on the ground
 * nor a remote visual is hurt with {@code damageSources().explosion(null, null)}.
 */
@EventBusSubscriber(modid = "firecontrolcompat")
public final class OrdnanceCookOff {
    private static final double COOK_OFF_RANGE = 12.0;
    private static final float COOK_OFF_DAMAGE = 2000.0F;

    private OrdnanceCookOff() {
    }

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        Level level = event.getLevel();
        if (level == null || level.isClientSide()) return;
        Vec3 center = event.getExplosion().center();
        if (center == null) return;
        // Squared so the filter can compare against distanceToSqr without a square root; a range
        // of 12 gives 144.
        double rangeSq = COOK_OFF_RANGE * COOK_OFF_RANGE;
        // The cube only narrows the entity query, and its corners lie about 20.8 blocks out (12
        // times root 3), so the squared-distance test in the filter enforces the true 12-block
        // range.
        AABB box = new AABB(center.x - COOK_OFF_RANGE, center.y - COOK_OFF_RANGE, center.z - COOK_OFF_RANGE,
                center.x + COOK_OFF_RANGE, center.y + COOK_OFF_RANGE, center.z + COOK_OFF_RANGE);
        for (Entity entity : level.getEntities((Entity) null, box, candidate -> isFlyingPackOrdnance(candidate, center, rangeSq))) {
            // An exception or linkage error from the other mod's entity code is logged, and the
            // loop moves on to the next target.
            try {
                // Both explosion arguments are null, so the damage source has no attacker and no
                // direct entity.
                entity.hurt(level.damageSources().explosion(null, null), COOK_OFF_DAMAGE);
                FireControlCompat.LOGGER.info("[firecontrolcompat] cook-off type={} pos={}", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()), entity.position());
            } catch (RuntimeException | LinkageError e) {
                FireControlCompat.LOGGER.info("[firecontrolcompat] cook-off failed type={} error={}", BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()), e.toString());
            }
        }
    }

    private static boolean isFlyingPackOrdnance(Entity entity, Vec3 center, double rangeSq) {
        // Cheap state checks run before the distance test and the registry lookup.
        if (entity == null || entity.isRemoved() || entity.isSpectator()) return false;
        if (entity.position().distanceToSqr(center) > rangeSq) return false;
        ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // A type with no registry key is skipped rather than reaching the namespace comparison.
        if (key == null || !"mianbaos_modernwarfare".equals(key.getNamespace())) return false;
        return !entity.onGround() && !RemoteVisualState.isRemoteVisual(entity);
    }
}
