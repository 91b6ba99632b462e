package com.cytalix.firecontrolcompat;

import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;
import com.cytalix.firecontrolcompat.entity.SemiActiveMissileEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "firecontrolcompat")
public final class RackMountedRounds {
    private static final Vec3 RAIL_OFFSET = new Vec3(0.0D, 0.0D, 0.0D);
    private static final double INFRARED_LIFT = 0.02D;
    private static final double SEMI_ACTIVE_LIFT = -0.03D;
    /**
     * Keys are held weakly, so a round nothing else references leaves the map without an explicit
     * remove. The value is the rack position that unmount() matches on.
     */
    private static final Map<Entity, BlockPos> MOUNTED = new WeakHashMap<>();

    // Flag in the round's persistent data marking it as displayed on a rack.
    // Written by mount(), read by isDisplayRound().
    public static final String MOUNTED_KEY = "rackMountedRound";
    private static final String GEO_ENTITY = "software.bernie.geckolib.animatable.GeoEntity";

    /**
     * Whether the entity is a round displayed on a rack rather than a launched missile.
     */
    public static boolean isDisplayRound(Entity entity) {
        // Any exception while reading the entity counts as "not a display round".
        if (entity == null) return false;
        try {
            if (entity.getPersistentData().getBoolean(MOUNTED_KEY)) return true;

            // Fallback when the mark is missing: mount() always leaves a round
            // with no gravity and a visible name.
            return entity.isNoGravity() && entity.isCustomNameVisible();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private RackMountedRounds() {}

    /**
     * Whether the entity's class implements GeckoLib's GeoEntity, checked by name so
     * GeckoLib does not have to be present.
     */
    public static boolean isGeckoLibModel(Entity entity) {
        if (entity == null) return false;
        try {
            // getInterfaces() returns only directly declared interfaces, so every superclass is
            // walked too. implementsGeoEntity() then recurses into superinterfaces.
            for (Class<?> type = entity.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
                for (Class<?> iface : type.getInterfaces()) {
                    if (implementsGeoEntity(iface)) return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean implementsGeoEntity(Class<?> type) {
        if (type == null) return false;
        // Matching by name means no GeckoLib class is ever loaded here.
        if (GEO_ENTITY.equals(type.getName())) return true;
        for (Class<?> iface : type.getInterfaces()) {
            if (implementsGeoEntity(iface)) return true;
        }
        return false;
    }

    /**
     * Keeps every mounted round pinned to its rail; rounds whose rack no longer
     * keeps them, or that are gone, are dropped and discarded.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Skips allocating the removal list on ticks with nothing mounted.
        if (MOUNTED.isEmpty()) return;
        // Removals are applied after the loop, because removing from MOUNTED while iterating its
        // entry set would throw ConcurrentModificationException.
        List<Entity> remove = new ArrayList<>();

        for (Map.Entry<Entity, BlockPos> entry : MOUNTED.entrySet()) {
            Entity entity = entry.getKey();
            BlockPos railPos = entry.getValue();
            if (entity == null || entity.isRemoved() || !(entity.level() instanceof ServerLevel level)) {
                remove.add(entity);
                continue;
            }

            // Once the rack no longer keeps its round, the round is untracked and discarded below.
            if (!BeamMissileCompat.rackKeepsItsRound(level, railPos)) {
                remove.add(entity);
                continue;
            }

            Vec3 railPoint = railSpot(level, railPos, entity);
            entity.setPos(railPoint.x, railPoint.y, railPoint.z);

            // Motion and gravity are reset every tick, not only at mount time, so any change made
            // in between is undone.
            entity.setDeltaMovement(Vec3.ZERO);
            entity.setNoGravity(true);
            faceTheRail(level, railPos, entity);
            // Previous position and rotation are made equal to the current ones so clients draw no
            // interpolated slide toward the rail.
            entity.setOldPosAndRot();
            // Replaces the box setPos() derived from the entity size with a fixed 4×4×4 cube,
            // reaching 2 blocks from the position on each axis.
            entity.setBoundingBox(AABB.ofSize(entity.position(), 4.0D, 4.0D, 4.0D));
        }

        for (Entity entity : remove) {
            MOUNTED.remove(entity);
            // Already removed entities are only untracked, not discarded twice.
            if (entity != null && !entity.isRemoved()) {
                entity.discard();
            }
        }
    }

    private static Vec3 railSpot(ServerLevel level, BlockPos pos, Entity entity) {
        // Example: a rack at (10, 64, 5) has its centre at (10.5, 64.5, 5.5). A semi-active round
        // sits at y 64.47 and any other round at y 64.52, before worldPosition() maps the point.
        double lift = entity instanceof SemiActiveMissileEntity ? SEMI_ACTIVE_LIFT : INFRARED_LIFT;
        return SubLevelPositions.worldPosition(level, Vec3.atCenterOf(pos).add(RAIL_OFFSET).add(0.0D, lift, 0.0D));
    }

    private static void faceTheRail(ServerLevel level, BlockPos pos, Entity entity) {
        BlockState state = level.getBlockState(pos);
        // Blocks without a FACING property are treated as facing north.
        Direction front = state.hasProperty(BlockStateProperties.FACING) ? state.getValue(BlockStateProperties.FACING) : Direction.NORTH;
        Vec3 center = Vec3.atCenterOf(pos);
        Vec3 local = center.add(front.getStepX(), front.getStepY(), front.getStepZ());
        // Both points are mapped before subtracting, so the heading follows the rack as placed in
        // the world. The raw facing is used only when the mapped points coincide (length squared
        // under 1e-8).
        Vec3 direction = SubLevelPositions.worldPosition(level, local).subtract(SubLevelPositions.worldPosition(level, center));
        if (direction.lengthSqr() < 1.0E-8D) {
            direction = new Vec3(front.getStepX(), front.getStepY(), front.getStepZ());
        }
        // South (0, 0, 1) gives yaw 0, west gives 90, east gives -90 and north ±180. A rack facing
        // up or down gives yaw 0, since pitch is always forced level.
        double yaw = Math.toDegrees(Math.atan2(-direction.x, direction.z));

        entity.setYRot((float) yaw);
        // Old rotation fields are written too, so no turn is interpolated from the previous yaw.
        entity.yRotO = (float) yaw;
        entity.setXRot(0.0F);
        entity.xRotO = 0.0F;
        entity.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * Displays one round on a rack and tracks it so it stays pinned to the rail.
     */
    public static void mount(ServerLevel level, BlockPos pos, Entity entity) {
        // One round per rack: any round already tracked at this position is discarded first.
        unmount(level, pos);
        entity.setNoGravity(true);
        // noPhysics is set only here; the tick handler does not reapply it.
        entity.noPhysics = true;
        entity.setCustomNameVisible(true);
        entity.setDeltaMovement(Vec3.ZERO);
        if (entity instanceof BeamRidingMissileEntity beamEntity) {
            beamEntity.firecontrolcompat$setMounted(true);
        }
        // Durable flag read by isDisplayRound().
        entity.getPersistentData().putBoolean(MOUNTED_KEY, true);
        Vec3 position = railSpot(level, pos, entity);
        entity.setPos(position.x, position.y, position.z);
        faceTheRail(level, pos, entity);
        entity.setOldPosAndRot();
        entity.setBoundingBox(AABB.ofSize(entity.position(), 4.0D, 4.0D, 4.0D));
        // The round is tracked whatever addFreshEntity() returns; the result only goes to the log.
        boolean added = level.addFreshEntity(entity);
        // immutable() keeps a mutable BlockPos passed by the caller from changing the stored value
        // later.
        MOUNTED.put(entity, pos.immutable());
        FireControlCompat.LOGGER.info(
            "[firecontrolcompat] rack round mounted added={} rack={} rail={} stored={} level={}",
            added, pos, position, Vec3.atCenterOf(pos), level.dimension().location());
    }

    public static void unmount(ServerLevel level, BlockPos pos) {
        // Iterates a copy so entries can be removed inside the loop. Every round tracked at pos is
        // untracked and discarded if it is in this level.
        for (Map.Entry<Entity, BlockPos> entry : new ArrayList<>(MOUNTED.entrySet())) {
            if (entry.getValue().equals(pos) && entry.getKey().level() == level) {
                MOUNTED.remove(entry.getKey());
                entry.getKey().discard();
            }
        }
    }
}
