/*
 * Sweeps mathematical missiles before MathematicalMissileManager syncs. At the head of sync, which
 * receives the server post-tick event, it goes through every server level, maps each one to
 * MathIntercept.rootOf, and calls MathIntercept.sweepLevel once for each distinct root. Levels
 * that share a root are therefore swept only once per sync. Failures are logged and swallowed, and
 * sync still runs afterward.
 */
package com.cytalix.firecontrolcompat.mixin;

import com.hooya.stabilizedturret.content.controller.MathematicalMissileManager;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.missile.MathIntercept;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Before the mathematical missile manager syncs, runs
 * {@link MathIntercept#sweepLevel} once for each distinct root level.
 */
@Mixin(MathematicalMissileManager.class)
public abstract class MathEntityInterceptMixin {

    @Inject(method = "sync", at = @At("HEAD"), require = 0)
    private static void firecontrolcompat$sweepMathMissiles(final ServerTickEvent.Post event,
                                                            final CallbackInfo ci) {
        try {
            final MinecraftServer server = event.getServer();
            if (server == null) return;
            // A new set is made on each call, so duplicates are removed only within one sync.
            final Seen sweptRoots = new Seen();
            for (final ServerLevel level : server.getAllLevels()) {
                if (level == null) continue;
                final ServerLevel root = MathIntercept.rootOf(level);
                if (!sweptRoots.add(root)) continue;
                MathIntercept.sweepLevel(root);
            }
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info("math-intercept sweep hook skipped: {}", t.toString());
        }
    }

    /**
     * Roots count as the same only when they are the same object, because the set is backed by an
     * IdentityHashMap.
     */
    private static final class Seen {
        private final Set<ServerLevel> roots =
                Collections.newSetFromMap(new IdentityHashMap<>());

        /**
         * Returns false for a null root as well as for one already seen, so a null root is never
         * swept.
         */
        private boolean add(final ServerLevel level) {
            return level != null && roots.add(level);
        }
    }
}
