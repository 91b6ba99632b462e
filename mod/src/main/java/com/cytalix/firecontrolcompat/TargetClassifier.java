package com.cytalix.firecontrolcompat;

import java.util.Locale;

import net.minecraft.world.entity.Entity;

/**
 * Tells the missiles that the fire-control systems track apart from other entities: this mod's
 * missile entities and the launched ("tanshe") missiles of Mianbao's modern warfare.
 */
public final class TargetClassifier {
    private static final String OWN_MISSILES = "com.cytalix.firecontrolcompat.entity.";
    private static final String MIANBAO_ENTITIES = "net.mcreator.myfirstmod.entity.";

    private TargetClassifier() {
    }

    public static boolean isCompatMissile(Entity entity) {
        if (entity == null) {
            return false;
        }
        String name = entity.getClass().getName();
        return name.startsWith(OWN_MISSILES)
                || name.startsWith(MIANBAO_ENTITIES) && name.toLowerCase(Locale.ROOT).contains("tanshe");
    }
}
