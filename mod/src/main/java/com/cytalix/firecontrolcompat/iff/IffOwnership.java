package com.cytalix.firecontrolcompat.iff;

import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

/**
 * Which structure (sub-level) a missile belongs to for IFF: the one its launcher stood on, else the
 * one it was inside when it was first seen. The owner is kept on the missile and remembered by its
 * id, so it still answers after the missile has gone.
 */
public final class IffOwnership {
    private static final String OWNER_KEY = "firecontrolcompat:IffOwner";
    private static final Map<UUID, UUID> REMEMBERED = new ConcurrentHashMap<>();

    private IffOwnership() {
    }

    /** The missile's owning structure, or null when it was never seen inside one. */
    public static UUID subLevelOf(ServerLevel level, Entity missile) {
        if (missile == null) {
            return null;
        }
        CompoundTag data = missile.getPersistentData();
        UUID owner = missile instanceof BeamRidingMissileEntity round ? round.firecontrolcompat$launchSubLevel() : null;
        if (owner == null && data.hasUUID(OWNER_KEY)) {
            owner = data.getUUID(OWNER_KEY);
        }
        if (owner == null) {
            owner = currentBody(level, missile);
            if (owner == null) {
                return null;
            }
            data.putUUID(OWNER_KEY, owner);
        }
        REMEMBERED.put(missile.getUUID(), owner);
        return owner;
    }

    /** The structure the entity is inside right now, or null. */
    public static UUID currentBody(ServerLevel level, Entity entity) {
        if (level == null || entity == null) {
            return null;
        }
        SubLevel body = Sable.HELPER.getContaining(level, entity.position());
        return body == null || body.isRemoved() ? null : body.getUniqueId();
    }

    /** The owner last seen for a contact id, or null. */
    public static UUID remembered(ServerLevel level, UUID contact) {
        return contact == null ? null : REMEMBERED.get(contact);
    }
}
