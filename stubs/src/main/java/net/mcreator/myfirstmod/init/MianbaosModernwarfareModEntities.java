// Stand-in for Mianbao's entity registry: the entity types the mod spawns or compares with.
package net.mcreator.myfirstmod.init;

import java.util.function.Supplier;

import net.mcreator.myfirstmod.entity.HighexplosivevisualguidedtorpedotansheEntity;
import net.mcreator.myfirstmod.entity.Laserpoint4Entity;
import net.minecraft.world.entity.EntityType;

public final class MianbaosModernwarfareModEntities {
    private static final EntityType<Laserpoint4Entity> LASERPOINT_4_TYPE =
        new EntityType<>(Laserpoint4Entity::new, "mianbaos_modernwarfare:laserpoint_4");
    public static final Supplier<EntityType<Laserpoint4Entity>> LASERPOINT_4 = () -> LASERPOINT_4_TYPE;
    private static final EntityType<HighexplosivevisualguidedtorpedotansheEntity> HIGHEXPLOSIVEVISUALGUIDEDTORPEDOTANSHE_TYPE =
        new EntityType<>(HighexplosivevisualguidedtorpedotansheEntity::new,
            "mianbaos_modernwarfare:highexplosivevisualguidedtorpedotanshe");
    public static final Supplier<EntityType<HighexplosivevisualguidedtorpedotansheEntity>> HIGHEXPLOSIVEVISUALGUIDEDTORPEDOTANSHE =
        () -> HIGHEXPLOSIVEVISUALGUIDEDTORPEDOTANSHE_TYPE;

    private MianbaosModernwarfareModEntities() {
    }
}
