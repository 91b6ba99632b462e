package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;

import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The guided munitions fire control takes over, in one place.
 */
public final class FireControlMunitions {

    /** Persistent-data flags that mark a round as guided. */
    private static final String[] GUIDED_KEYS = {
            "CreateFireControlGuided",
            "CreateFireControlAaGuided",
            "CreateFireControlAircraftGuided",
            "CreateFireControlCruiseGuided",
            "CreateFireControlBallisticGuided",
            "CreateFireControlDisplayGuided",
            "CreateFireControlOpticalGuided",
    };

    /**
     * Namespace of the two cruise missile types in GUIDED. Set.of throws on a duplicate entry, so
     * each id may appear only once.
     */
    private static final String MIANBAO = "mianbaos_modernwarfare";

    /**
     * Entity types that are always taken over: this addon's own guided rounds and two
     * mianbaos cruise missiles.
     */
    private static final Set<ResourceLocation> GUIDED = Set.of(
            id("infrared_tanshe"),
            id("loitering_tanshe"),
            id("heavy_aa_tanshe"),
            id("atgm_mediumshell"),
            from(MIANBAO, "cruisemissiletanshe"),
            from(MIANBAO, "cruisemissilelowtanshe"));

    private FireControlMunitions() {
    }

    /** Whether the entity is a guided round, by its type or by one of the guided flags. */
    public static boolean isTakenOver(Entity entity) {
        // A null entity is never taken over.
        if (entity == null) {
            return false;
        }
        try {
            // A type match returns at once, so rounds of these types need no persistent flag.
            if (GUIDED.contains(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()))) {
                return true;
            }
            CompoundTag data = entity.getPersistentData();
            for (String key : GUIDED_KEYS) {
                // getBoolean reads a missing key as false, so unflagged rounds fall through to
                // false.
                if (data.getBoolean(key)) {
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            // Any failure in the lookup counts as not taken over.
            return false;
        }
    }

    /**
     * Where a guided round really is, in world space.
     *
     * <p>Falls back to {@code position()} when the conversion fails.
     */
    public static Vec3 worldPosition(Entity entity) {
        try {
            // If the conversion throws, the raw entity position is used.
            return MianbaoMissileCompat.getWorldPosition(entity);
        } catch (Throwable ignored) {
            return entity.position();
        }
    }

    private static ResourceLocation id(String path) {
        // All own-addon ids share the firecontrolcompat namespace.
        return from("firecontrolcompat", path);
    }

    private static ResourceLocation from(String namespace, String path) {
        return ResourceLocation.fromNamespaceAndPath(namespace, path);
    }
}
