/*
 * Client-side checks for long-range (BVR) missile handling. available() probes by class name
 * whether the pack's far-range renderer classes can be loaded and caches the answer. The
 * isBvrRound overloads match an entity or entity type against this mod's BVR rounds by registry
 * key. report() logs the chosen channel once, then logs for each BVR path whether the type is
 * registered and whether OrdinaryAirDefenseGuidance classes it as ordinary.
 */
package com.cytalix.firecontrolcompat.client;

import com.hooya.stabilizedturret.content.controller.OrdinaryAirDefenseGuidance;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;

import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/**
 * 超视距（BVR）弹药的客户端判定：探测补丁包的远距渲染类是否存在，并识别本 mod 的 BVR 弹种。
 */
public final class CompatBvr {
    private CompatBvr() {
    }

    /**
     * Null until the first available() call; the probe always gives the same answer, so two
     * threads racing on it at most repeat the work, and volatile makes the stored result visible
     * to other threads.
     */
    private static volatile Boolean available;
    /**
     * Set on the first report() call so later calls return at once.
     */
    private static volatile boolean reported;

    /** 补丁包的远距渲染相关类是否齐全（结果缓存）。 */
    public static boolean available() {
        Boolean a = available;
        if (a != null) return a;
        boolean ok = classPresent("com.hooya.stabilizedturret.client.MissileLongRangeEffects")
                && classPresent("com.hooya.stabilizedturret.content.missile.client.ClientMissileRenderer")
                && classPresent("com.hooya.stabilizedturret.content.controller.OrdinaryAirDefenseGuidance");
        available = ok;
        return ok;
    }

    private static boolean classPresent(final String fqcn) {
        try {
            // Passing initialize=false loads the class without running its static initialisers;
            // any Throwable, including linkage errors, counts as the class being absent.
            Class.forName(fqcn, false, CompatBvr.class.getClassLoader());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Paths only match together with BVR_NAMESPACE: firecontrolcompat:neva_tanshe matches, but
     * another namespace with the same path does not.
     */
    private static final Set<String> BVR_PATHS = Set.of(
            "ir_atgm_tanshe", "infrared_tanshe", "loitering_tanshe", "heavy_aa_tanshe", "neva_tanshe");
    private static final String BVR_NAMESPACE = "firecontrolcompat";

    /** 判定实体类型是否为本 mod 的 BVR 弹种。 */
    public static boolean isBvrRound(final EntityType<?> type) {
        if (type == null) return false;
        try {
            // If the registry lookup throws, the catch below makes the answer false rather than
            // failing the caller.
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            if (key == null || !BVR_NAMESPACE.equals(key.getNamespace())) return false;
            return BVR_PATHS.contains(key.getPath());
        } catch (Throwable t) {
            return false;
        }
    }

    /** 便捷重载：驾束导弹实体一律视为 BVR，其余按 {@link #isBvrRound(EntityType)} 判定。 */
    public static boolean isBvrRound(final Entity entity) {
        if (entity == null) return false;
        // Beam-riding missile entities return true before any registry lookup, even if their type
        // path is not in BVR_PATHS.
        if (entity instanceof BeamRidingMissileEntity) return true;
        return isBvrRound(entity.getType());
    }

    /**
     * 启动自检（仅一次）：记录所选通道，并逐个检查各 BVR 类型是否已注册、是否被识别为普通防空类型。
     */
    public static void report() {
        if (reported) return;
        reported = true;
        final boolean pack = available();
        // Without the pack, the fallback column names a far marker with lead 96.0, formatted with
        // Locale.ROOT so the decimal point does not depend on the user's locale.
        FireControlCompat.LOGGER.info(
                "ir-atgm bvr: channel={} detached={} renderer={} fog=pack farplane=pack fallback={}",
                pack ? "pack" : "none",
                pack,
                pack ? "ClientMissileRenderer#renderOrdinaryAa->EntityRenderDispatcher(ours)"
                        : "-",
                pack ? "none" : String.format(Locale.ROOT, "MissileFarMarker(lead=%.1f)", 96.0));
        for (String path : BVR_PATHS) {
            try {
                ResourceLocation key = ResourceLocation.fromNamespaceAndPath(BVR_NAMESPACE, path);
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(key);
                // The registry's get can hand back a default entry for an unknown key, so the type
                // counts as registered only if it maps back to the same key.
                boolean registered = type != null
                        && key.equals(BuiltInRegistries.ENTITY_TYPE.getKey(type));
                boolean ordinary = false;
                if (registered) {
                    try {
                        // A failure here leaves ordinary false and still logs this path's line.
                        ordinary = OrdinaryAirDefenseGuidance.isOrdinaryType(type);
                    } catch (Throwable ignored) {
                    }
                }
                FireControlCompat.LOGGER.info(
                        "ir-atgm bvr: type={} channel={} registered={} ordinary={} detached={} ok={}",
                        path, pack ? "pack" : "none", registered, ordinary, registered && ordinary, pack && registered && ordinary);
            } catch (Throwable t) {
                FireControlCompat.LOGGER.info("ir-atgm bvr: type={} probe failed: {}", path, String.valueOf(t));
            }
        }
    }
}
