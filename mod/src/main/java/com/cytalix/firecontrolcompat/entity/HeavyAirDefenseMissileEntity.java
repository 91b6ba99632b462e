package com.cytalix.firecontrolcompat.entity;

import com.cytalix.firecontrolcompat.BeamMissileRegistry;
import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Heavy (48N6) air-defence round. The fire-control mod's air-defence guidance flies it; {@link #scaleGuidedVelocity()}
 * then lets its world speed grow by at most {@link #SPEED_SCALE} per call up to {@link #TOP_SPEED}.
 */
public class HeavyAirDefenseMissileEntity extends BeamRidingMissileEntity {
    /** Speed limit of a guided round, in blocks per tick. */
    public static final double TOP_SPEED = 30.0D;
    /** Largest growth of the speed per call. */
    public static final double SPEED_SCALE = 1.25D;

    /** Weak references to the heavy rounds built on either side. */
    private static final Set<HeavyAirDefenseMissileEntity> ACTIVE =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public HeavyAirDefenseMissileEntity(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
        ACTIVE.add(this);
    }

    /** Scales the world velocity of every guided server-side heavy round, keeping its direction. */
    public static void scaleGuidedVelocity() {
        synchronized (ACTIVE) {
            for (HeavyAirDefenseMissileEntity missile : ACTIVE) {
                if (missile == null || missile.isRemoved() || !missile.isAlive() || missile.level().isClientSide()) {
                    continue;
                }
                CompoundTag data = missile.getPersistentData();
                if (!data.getBoolean("CreateFireControlAaGuided") && !data.getBoolean("CreateFireControlDisplayGuided")) {
                    continue;
                }
                Vec3 velocity = MianbaoMissileCompat.getWorldVelocity(missile);
                double length = velocity.length();
                if (length < 1.0E-8D) {
                    continue;
                }
                MianbaoMissileCompat.setWorldVelocity(missile, velocity.scale(Math.min(SPEED_SCALE, TOP_SPEED / length)));
            }
        }
    }

    @Override
    protected Item missileItem() {
        return BeamMissileRegistry.HEAVY_AIR_DEFENSE_MISSILE.get();
    }

    @Override
    protected double guidanceSpeed() {
        return TOP_SPEED;
    }

    @Override
    protected float explosionStrength() {
        return 12.0F;
    }

    @Override
    protected boolean hasLaunchBoost() {
        return false;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        ACTIVE.remove(this);
        super.remove(reason);
    }
}
