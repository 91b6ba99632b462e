package com.cytalix.firecontrolcompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Reflective bridge to Shaolib's virtual projectiles, which have no entity: their ids, kinds,
 * dimensions and positions. Without Shaolib's projectile registry, available() is false and every
 * answer is empty.
 */
public final class ShaolibBridge {
    private static final String PROJECTILES = "com.verr1.shaolib.api.projectile.ShaolibProjectiles";
    private static Method active;
    private static boolean looked;

    private ShaolibBridge() {
    }

    private static synchronized Method active() {
        if (!looked) {
            looked = true;
            try {
                active = Class.forName(PROJECTILES).getMethod("active");
            } catch (Throwable ignored) {
                active = null;
            }
        }
        return active;
    }

    public static boolean available() {
        return active() != null;
    }

    /** The live virtual projectiles, or none. */
    public static Collection<Object> activeInstances() {
        List<Object> out = new ArrayList<>();
        Method method = active();
        if (method == null) {
            return out;
        }
        try {
            if (method.invoke(null) instanceof Iterable<?> all) {
                all.forEach(out::add);
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    private static Object call(Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            return target.getClass().getMethod(name).invoke(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static UUID uuidFor(Object projectile) {
        return call(projectile, "uuid") instanceof UUID id ? id : null;
    }

    /** Whether the id names a live virtual projectile. */
    public static boolean isShaolibId(UUID id) {
        if (id == null) {
            return false;
        }
        for (Object projectile : activeInstances()) {
            if (id.equals(uuidFor(projectile))) {
                return true;
            }
        }
        return false;
    }

    /** Whether the projectile is a Tau or Hellfire missile, the two with seekers. */
    public static boolean isTauOrHellfire(Object projectile) {
        Object type = call(projectile, "type");
        String path = call(type, "id") instanceof ResourceLocation id ? id.getPath().toLowerCase(Locale.ROOT) : "";
        return path.contains("tau") || path.contains("hellfire");
    }

    public static boolean isAlive(Object projectile) {
        return Boolean.TRUE.equals(call(projectile, "isAlive"));
    }

    /** The projectile's dimension, as "namespace:path", or "". */
    public static String dimensionId(Object projectile) {
        return call(projectile, "dimension") instanceof ResourceKey<?> key ? key.location().toString() : "";
    }

    public static Vec3 position(Object projectile) {
        return call(projectile, "position") instanceof Vec3 pos ? pos : null;
    }

    /** The position of the live virtual projectile with the id, or null. */
    public static Vec3 position(UUID id) {
        if (id == null) {
            return null;
        }
        for (Object projectile : activeInstances()) {
            if (id.equals(uuidFor(projectile))) {
                return position(projectile);
            }
        }
        return null;
    }
}
