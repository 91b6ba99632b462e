// Stand-in for Mianbao's particle registry: the missile trail particles.
package net.mcreator.myfirstmod.init;

import java.util.function.Supplier;

import net.minecraft.core.particles.SimpleParticleType;

public final class MianbaosModernwarfareModParticleTypes {
    /**
     * These particle types are not registered here, unlike the mod's, which are registered.
     */
    private static final SimpleParticleType ROCKETMISSILETRAIL_3_TYPE = new SimpleParticleType("mianbaos_modernwarfare:rocketmissiletrail_3");
    private static final SimpleParticleType NEWSMOKE_2_TYPE = new SimpleParticleType("mianbaos_modernwarfare:newsmoke_2");
    public static final Supplier<SimpleParticleType> ROCKETMISSILETRAIL_3 = () -> ROCKETMISSILETRAIL_3_TYPE;
    public static final Supplier<SimpleParticleType> NEWSMOKE_2 = () -> NEWSMOKE_2_TYPE;

    private MianbaosModernwarfareModParticleTypes() {
    }
}
