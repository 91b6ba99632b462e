package com.cytalix.firecontrolcompat.client;

import com.cytalix.firecontrolcompat.RadarNameState;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * The text under a radar lock frame: the target's call sign when its radar is named, else the kind
 * of entity it is. A ground lock is marked as a lock.
 */
public final class LockLabelText {
    private LockLabelText() {
    }

    /** The label of a contact, or null when there is nothing to name it by. */
    public static Component component(UUID target) {
        if (target == null) {
            return null;
        }
        String callSign = RadarNameState.threatName(target);
        if (!callSign.isEmpty()) {
            return Component.literal(callSign);
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (target.equals(entity.getUUID())) {
                return entity.getName();
            }
        }
        return null;
    }

    /** The label of a ground lock, or null when nothing is locked. */
    public static Component groundLockComponent(UUID lockedId) {
        if (lockedId == null) {
            return null;
        }
        Component name = component(lockedId);
        return name == null
                ? Component.translatable("hud.firecontrolcompat.ground_lock")
                : Component.translatable("hud.firecontrolcompat.ground_lock_named", name);
    }
}
