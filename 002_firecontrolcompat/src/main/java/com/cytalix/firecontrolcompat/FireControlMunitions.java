package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Recognises guided munitions, either by entity type or by a boolean flag in the entity's
 * persistent data.
 */
public final class FireControlMunitions {
    /** Persistent-data flags that mark an entity as a guided munition. */
    private static final String[] GUIDED_KEYS = {
            "CreateFireControlGuided",
            "CreateFireControlAaGuided",
            "CreateFireControlAircraftGuided",
            "CreateFireControlCruiseGuided",
            "CreateFireControlBallisticGuided",
            "CreateFireControlDisplayGuided",
            "CreateFireControlOpticalGuided"
    };

    /** Entity types that are always treated as guided munitions. */
    private static final Set<ResourceLocation> GUIDED = Set.of(
            id("beamrider_tanshe"),
            id("infrared_tanshe"),
            id("aircraft_infrared_tanshe"),
            id("loitering_tanshe"),
            id("heavy_aa_tanshe"),
            id("atgm_mediumshell"),
            from("mianbaos_modernwarfare", "cruisemissiletanshe"),
            from("mianbaos_modernwarfare", "cruisemissilelowtanshe")
    );

    private FireControlMunitions() {
    }

    /**
     * Null input or any thrown error yields false.
     */
    public static boolean isTakenOver(Entity entity) {
        if (entity == null) {
            return false;
        }
        try {
            if (GUIDED.contains(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()))) {
                return true;
            }
            CompoundTag data = entity.getPersistentData();
            for (String key : GUIDED_KEYS) {
                // An absent key reads as false, so only flags explicitly set true count.
                if (data.getBoolean(key)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * World-frame position of the munition; falls back to {@link Entity#position()} if the
     * lookup fails.
     */
    public static Vec3 worldPosition(Entity entity) {
        try {
            // Catching Throwable also covers class-loading errors from the stabilizedturret
            // classes.
            return MianbaoMissileCompat.getWorldPosition(entity);
        } catch (Throwable ignored) {
            return entity.position();
        }
    }

    /**
     * Entity ids in this mod's own "firecontrolcompat" namespace.
     */
    private static ResourceLocation id(String path) {
        return from("firecontrolcompat", path);
    }

    private static ResourceLocation from(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }
}
