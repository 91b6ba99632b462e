/*
 * Customizes an infrared missile as a top-attack ATGM by routing guidance aim and cruise speed
 * through IrAtgm helpers, with fallbacks to the parent's point or a fixed speed when those throw.
 * Detonation is server-only and hands the blast to AtgmBoom, adding warhead heating for top-attack
 * hits.
 */
package com.cytalix.firecontrolcompat.entity;

import com.cytalix.firecontrolcompat.AtgmBoom;
import com.cytalix.firecontrolcompat.IrAtgm;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class IrAtgmMissileEntity extends InfraredMissileEntity {
    private static final int IR_ATGM_LIFETIME_TICKS = 1200;

    public IrAtgmMissileEntity(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }

    /**
     * Failure to get the parent point leaves base null; any throw from topAttackPoint or
     * applySpeed returns that unadjusted base instead.
     */
    @Override protected Vec3 guidancePoint() {
        Vec3 base = null;
        try { base = super.guidancePoint(); } catch (Throwable ignored) {}
        try {
            Vec3 p = IrAtgm.topAttackPoint(this, base);
            // Reapply the cruise speed on every guidance update.
            IrAtgm.applySpeed(this);
            return p;
        } catch (Throwable ignored) { return base; }
    }

    @Override protected double guidanceSpeed() {
        // Uses 2.0 when speedFor throws.
        try { return IrAtgm.speedFor(this); } catch (Throwable ignored) { return 2.0D; }
    }

    /**
     * Both limits share 1200 ticks, which is 60 seconds at Minecraft's 20 ticks per second.
     */
    @Override protected int maxLifetimeTicks() { return IR_ATGM_LIFETIME_TICKS; }
    @Override protected int maxAgeTicks() { return IR_ATGM_LIFETIME_TICKS; }

    @Override public void detonate(Vec3 pos, String reason) {
        if (level().isClientSide()) return;
        // Returns early, without a blast, when firecontrolcompat$beginDetonation returns false.
        if (!firecontrolcompat$beginDetonation()) return;
        Vec3 blast = pos;
        boolean top = IrAtgm.isTopAttack(this);
        AtgmBoom.detonate(this, blast, reason, top);
        // Heating follows the main blast and applies only to top-attack detonations with a known
        // position.
        if (top && blast != null) IrAtgm.heatWarhead(this, blast);
    }
}
