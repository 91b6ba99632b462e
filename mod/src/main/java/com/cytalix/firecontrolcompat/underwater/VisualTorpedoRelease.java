/*
 * Swaps a launched wire-guided torpedo for the visual-guided seeker entity, placed at the
 * projectile's position and heading along its last motion. release reads the projectile's state,
 * discards it, and on a server level creates, configures and shoots the seeker. aimer turns the
 * stored owner string into an entity, giving no owner when the string is empty, not a UUID, or
 * names no entity in that level.
 */
package com.cytalix.firecontrolcompat.underwater;

import com.cytalix.firecontrolcompat.FireControlCompat;

import java.util.UUID;

import net.mcreator.myfirstmod.entity.HighexplosivevisualguidedtorpedotansheEntity;
import net.mcreator.myfirstmod.init.MianbaosModernwarfareModEntities;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class VisualTorpedoRelease {

    /** Base damage of the released seeker. */
    private static final double BASE_DAMAGE = 20.0;

    /** Knockback of the released seeker. */
    private static final int KNOCKBACK = 5;

    /** Launch speed of the released seeker. */
    private static final float LAUNCH_SPEED = 2.0f;

    /** Heading used when the projectile had no motion left. */
    private static final Vec3 FALLBACK_HEADING = new Vec3(0.0, 0.0, 1.0);

    private VisualTorpedoRelease() {}

    /** Replace the launched projectile with the visual-guided seeker it carried. */
    public static void release(WireGuidedTorpedoProjectile projectile) {
        // All four values are read before the discard below, so the seeker is built from the
        // projectile's final state.
        Vec3 at = projectile.position();
        Vec3 wake = projectile.getDeltaMovement();
        String owner = projectile.visualOwner();
        Level level = projectile.level();
        // The seeker takes over at the projectile's position.
        projectile.discard();

        // On a client level the projectile is still discarded, but nothing replaces it.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        HighexplosivevisualguidedtorpedotansheEntity seeker =
            MianbaosModernwarfareModEntities.HIGHEXPLOSIVEVISUALGUIDEDTORPEDOTANSHE.get()
                .create(server);
        if (seeker == null) {
            return;
        }

        // A squared length under 1e-8 (speed under 1e-4 per tick) counts as no motion; otherwise
        // the motion is normalized, e.g. (0, 0, 3) becomes (0, 0, 1), so only LAUNCH_SPEED sets
        // the speed.
        Vec3 forward = wake.lengthSqr() < 1.0e-8 ? FALLBACK_HEADING : wake.normalize();
        seeker.setPos(at.x, at.y, at.z);
        seeker.setOwner(aimer(server, owner));
        seeker.setBaseDamage(BASE_DAMAGE);
        seeker.setKnockback(KNOCKBACK);
        seeker.setSilent(true);
        // Zero inaccuracy, so the seeker leaves exactly along forward.
        seeker.shoot(forward.x, forward.y, forward.z, LAUNCH_SPEED, 0.0f);

        // The message is logged only when the level accepted the new entity.
        if (server.addFreshEntity(seeker)) {
            FireControlCompat.LOGGER.info(
                "[firecontrolcompat] Rookwave's visual round left the tube, swimming the sight line of {}",
                owner == null || owner.isEmpty() ? "nobody" : owner);
        }
    }

    private static Entity aimer(ServerLevel server, String owner) {
        if (owner == null || owner.isEmpty()) {
            return null;
        }
        try {
            // UUID.fromString throws on a malformed string, which is caught and treated as no
            // owner.
            return server.getEntity(UUID.fromString(owner));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
