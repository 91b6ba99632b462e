// Stand-in for Create Big Cannons' munition config: how much damage explosions may do to the world.
package rbasamoyai.createbigcannons.config;

import java.util.function.Supplier;

import net.minecraft.world.level.Explosion;

public class CBCCfgMunitions {
    public final Supplier<GriefState> damageRestriction = () -> GriefState.ALL_DAMAGE;

    public enum GriefState {
        ALL_DAMAGE(Explosion.BlockInteraction.DESTROY),
        NO_EXPLOSIVE_DAMAGE(Explosion.BlockInteraction.KEEP),
        NO_DAMAGE(Explosion.BlockInteraction.KEEP);

        private final Explosion.BlockInteraction interaction;

        GriefState(Explosion.BlockInteraction interaction) {
            this.interaction = interaction;
        }

        public Explosion.BlockInteraction explosiveInteraction() {
            return interaction;
        }
    }
}
