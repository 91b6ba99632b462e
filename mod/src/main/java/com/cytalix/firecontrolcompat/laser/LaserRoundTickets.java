/*
 * Tracks in-flight guided rounds on the server, holding one MissileChunkTickets per round so its
 * chunk tickets can be updated while the round lives. adopt recognizes the round types, tags each
 * round with a laser code in its persistent data and registers it. tick updates each holder and
 * releases those whose entity is gone or whose update throws, and releaseAll drops everything.
 * anyDemands and anyRoundOfCode let callers ask whether a live round wants a given code, with a
 * round code of 0 matching any. Every access to the map is synchronized on HELD.
 */
package com.cytalix.firecontrolcompat.laser;

import com.hooya.stabilizedturret.content.controller.MissileChunkTickets;
import com.cytalix.firecontrolcompat.FireControlCompat;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.mcreator.myfirstmod.entity.Antitankmissile1tansheEntity;
import net.mcreator.myfirstmod.entity.Antitankmissile2tansheEntity;
import net.mcreator.myfirstmod.entity.FarrocketlaserguidedtansheEntity;
import net.mcreator.myfirstmod.entity.Groundmissile3tansheEntity;
import net.mcreator.myfirstmod.entity.HeavyrocketlaserguidedtansheEntity;
import net.mcreator.myfirstmod.entity.Jdam1tansheEntity;
import net.mcreator.myfirstmod.entity.Jdam2TansheEntity;
import net.mcreator.myfirstmod.entity.LaserguidedmissiletansheEntity;
import net.mcreator.myfirstmod.entity.MissiletansheEntity;
import net.mcreator.myfirstmod.entity.MortarlaserguidedtansheEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public final class LaserRoundTickets {

    /**
     * Ticket type named for this module, keyed by UUID and ordered by UUID::compareTo.
     */
    private static final TicketType<UUID> TYPE = TicketType.create(
            "firecontrolcompat_laser_round", UUID::compareTo);

    /**
     * Identity map, so rounds are tracked by object reference rather than by equals.
     */
    private static final Map<Entity, MissileChunkTickets> HELD = new IdentityHashMap<>();

    /**
     * Same key string as LaserSpots.CODE_OVERRIDE_KEY, but stored on the round entity rather than
     * on a controller.
     */
    private static final String CODE_KEY = "fclasercode";

    private static final double PLATFORM_RANGE = 8.0;

    private LaserRoundTickets() {}

    /**
     * If the other mod's entity classes cannot be loaded, the instanceof checks throw a
     * LinkageError and the entity is treated as not a laser round.
     */
    public static boolean isLaserRound(Entity entity) {
        if (entity == null) return false;
        try {
            return entity instanceof MissiletansheEntity
                || entity instanceof LaserguidedmissiletansheEntity
                || entity instanceof Antitankmissile1tansheEntity
                || entity instanceof Antitankmissile2tansheEntity
                || entity instanceof FarrocketlaserguidedtansheEntity
                || entity instanceof HeavyrocketlaserguidedtansheEntity
                || entity instanceof Groundmissile3tansheEntity
                || entity instanceof MortarlaserguidedtansheEntity
                || entity instanceof Jdam1tansheEntity
                || entity instanceof Jdam2TansheEntity;
        } catch (LinkageError e) {
            return false;
        }
    }

    /**
     * Client-side entities are ignored. computeIfAbsent keeps the existing tickets when the same
     * round is adopted again, while tagPlatform still runs and keeps any positive code already
     * stored.
     */
    public static void adopt(Entity entity) {
        if (!isLaserRound(entity) || entity.level().isClientSide()) return;
        int code = tagPlatform(entity);
        synchronized (HELD) {
            HELD.computeIfAbsent(entity, e -> new MissileChunkTickets(TYPE, true));
        }
        FireControlCompat.LOGGER.info(
                "[firecontrolcompat] laser round adopted for chunk tickets type={} pos={} code={}",
                entity.getType(), entity.position(), code);
    }

    private static int tagPlatform(Entity entity) {
        try {
            CompoundTag data = entity.getPersistentData();
            // A stored 0 is not final: a round tagged 0 is looked up again the next time it is
            // adopted.
            int existing = data.getInt(CODE_KEY);
            if (existing > 0) return existing;
            // Takes the code of the nearest controller within 8 blocks. The result is 0 when none
            // is close enough or several codes are that close.
            int code = LaserSpots.codeNear(entity.level(), entity.position(), PLATFORM_RANGE);
            data.putInt(CODE_KEY, code);
            return code;
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    public static int codeOf(Entity entity) {
        if (entity == null) return 0;
        try {
            return entity.getPersistentData().getInt(CODE_KEY);
        } catch (RuntimeException | LinkageError e) {
            return 0;
        }
    }

    /**
     * True when a live held round lies within radius of point and carries either this code or code
     * 0. For example, a round tagged 0 at 5 blocks satisfies a query for code 37 with radius 10.
     */
    public static boolean anyDemands(Vec3 point, int code, double radius) {
        if (point == null) return false;
        double maxSq = radius * radius;
        synchronized (HELD) {
            for (Entity entity : HELD.keySet()) {
                if (entity == null || entity.isRemoved()) continue;
                if (entity.position().distanceToSqr(point) > maxSq) continue;
                int roundCode = codeOf(entity);
                if (roundCode == 0 || roundCode == code) return true;
            }
            return false;
        }
    }

    /**
     * Same code test as anyDemands, without the distance limit.
     */
    public static boolean anyRoundOfCode(int code) {
        synchronized (HELD) {
            for (Entity entity : HELD.keySet()) {
                if (entity == null || entity.isRemoved()) continue;
                int roundCode = codeOf(entity);
                if (roundCode == 0 || roundCode == code) return true;
            }
            return false;
        }
    }

    public static void tick() {
        synchronized (HELD) {
            if (HELD.isEmpty()) return;
            HELD.entrySet().removeIf(entry -> {
                Entity entity = entry.getKey();
                // Null or removed rounds release their tickets before leaving the map.
                if (entity == null || entity.isRemoved()) {
                    release(entry.getValue());
                    return true;
                }
                try {
                    entry.getValue().update(entity, null);
                    return false;
                } catch (RuntimeException | LinkageError e) {
                    // Drop this round's own tickets if its update throws.
                    release(entry.getValue());
                    return true;
                }
            });
        }
    }

    /**
     * Releases every holder, ignoring failures in each release, then empties the map.
     */
    public static void releaseAll() {
        synchronized (HELD) {
            HELD.values().forEach(LaserRoundTickets::release);
            HELD.clear();
        }
    }

    private static void release(MissileChunkTickets tickets) {
        try {
            tickets.release();
        } catch (RuntimeException | LinkageError ignored) {
        }
    }
}
