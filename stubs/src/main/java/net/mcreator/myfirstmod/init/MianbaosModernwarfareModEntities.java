// Stand-in for Mianbao's entity registry: the entity types the mod spawns or compares with.
package net.mcreator.myfirstmod.init;

import java.util.function.Supplier;

import net.mcreator.myfirstmod.entity.HighexplosivevisualguidedtorpedotansheEntity;
import net.mcreator.myfirstmod.entity.Laserpoint4Entity;
import net.minecraft.world.entity.EntityType;

public final class MianbaosModernwarfareModEntities {
    /**
     * The laser point and torpedo types are not put in the entity registry here, unlike the mod,
     * which registers every entity type it adds.
     */
    private static final EntityType<Laserpoint4Entity> LASERPOINT_4_TYPE =
        new EntityType<>(Laserpoint4Entity::new, "mianbaos_modernwarfare:laserpoint_4");
    public static final Supplier<EntityType<Laserpoint4Entity>> LASERPOINT_4 = () -> LASERPOINT_4_TYPE;
    private static final EntityType<HighexplosivevisualguidedtorpedotansheEntity> HIGHEXPLOSIVEVISUALGUIDEDTORPEDOTANSHE_TYPE =
        new EntityType<>(HighexplosivevisualguidedtorpedotansheEntity::new,
            "mianbaos_modernwarfare:highexplosivevisualguidedtorpedotanshe");
    public static final Supplier<EntityType<HighexplosivevisualguidedtorpedotansheEntity>> HIGHEXPLOSIVEVISUALGUIDEDTORPEDOTANSHE =
        () -> HIGHEXPLOSIVEVISUALGUIDEDTORPEDOTANSHE_TYPE;

    private static final EntityType<net.mcreator.myfirstmod.entity.Antitankmissile2tansheEntity> ANTITANKMISSILE_2TANSHE_TYPE =
        register("antitankmissile_2tanshe", net.mcreator.myfirstmod.entity.Antitankmissile2tansheEntity::new);
    /** The pack's air-to-ground anti-tank missile, as its mixed rack launches it. */
    public static final Supplier<EntityType<net.mcreator.myfirstmod.entity.Antitankmissile2tansheEntity>> ANTITANKMISSILE_2TANSHE =
        () -> ANTITANKMISSILE_2TANSHE_TYPE;

    /**
     * This type and the bomb, JDAM and cruise-missile types create plain LegacyProjectileArrow
     * instances here, unlike the mod, whose types each create their own entity class.
     */
    private static final EntityType<net.mcreator.myfirstmod.entity.LegacyProjectileArrow> PORTABLEANTIAIRMISSILETANSHE_TYPE =
        round("portableantiairmissiletanshe");
    /** The pack's portable (ordinary) air-defence missile. */
    public static final Supplier<EntityType<net.mcreator.myfirstmod.entity.LegacyProjectileArrow>> PORTABLEANTIAIRMISSILETANSHE =
        () -> PORTABLEANTIAIRMISSILETANSHE_TYPE;

    // The rounds the bomb racks drop and the cruise rail launches.
    private static final EntityType<net.mcreator.myfirstmod.entity.LegacyProjectileArrow> BOMBTANSHE_TYPE = round("bombtanshe");
    private static final EntityType<net.mcreator.myfirstmod.entity.LegacyProjectileArrow> JDAM_1TANSHE_TYPE = round("jdam_1tanshe");
    private static final EntityType<net.mcreator.myfirstmod.entity.LegacyProjectileArrow> CRUISEMISSILETANSHE_TYPE =
        round("cruisemissiletanshe");
    public static final Supplier<EntityType<net.mcreator.myfirstmod.entity.LegacyProjectileArrow>> BOMBTANSHE = () -> BOMBTANSHE_TYPE;
    public static final Supplier<EntityType<net.mcreator.myfirstmod.entity.LegacyProjectileArrow>> JDAM_1TANSHE = () -> JDAM_1TANSHE_TYPE;
    public static final Supplier<EntityType<net.mcreator.myfirstmod.entity.LegacyProjectileArrow>> CRUISEMISSILETANSHE =
        () -> CRUISEMISSILETANSHE_TYPE;

    private static EntityType<net.mcreator.myfirstmod.entity.LegacyProjectileArrow> round(String path) {
        return register(path, net.mcreator.myfirstmod.entity.LegacyProjectileArrow::new);
    }

    private static <T extends net.minecraft.world.entity.Entity> EntityType<T> register(String path,
                                                                                      EntityType.EntityFactory<T> factory) {
        return net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE,
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", path),
            new EntityType<>(factory, "mianbaos_modernwarfare:" + path));
    }

    private MianbaosModernwarfareModEntities() {
    }
}
