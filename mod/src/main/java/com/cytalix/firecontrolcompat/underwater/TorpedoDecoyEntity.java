/*
 * Throwable decoy that emits a decoy sonic pulse at its position on a fixed tick schedule, server
 * side only, and removes itself after a set lifetime; a block hit freezes it in place.
 */
package com.cytalix.firecontrolcompat.underwater;

import com.cytalix.firecontrolcompat.SonicPulse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 投掷出的声诱饵：生成 {@link #WAKE_DELAY} tick 后，每 {@link #PULSE_PERIOD} tick 发一次 {@link SonicPulse#decoy}。
 * 撞到方块后停在原地；存活 {@link #LIFETIME} tick 后消失。
 */
public class TorpedoDecoyEntity extends ThrowableItemProjectile {
    /** 生成后这么久才开始发声。 */
    private static final int WAKE_DELAY = 20;
    /** 发声间隔。 */
    private static final int PULSE_PERIOD = 20;
    /** 存活时长（≈1 min）。 */
    private static final int LIFETIME = 1200;

    /**
     * Set by a block hit and never cleared, so the decoy stays put for the rest of its life.
     */
    private boolean firecontrolcompat$settled;

    public TorpedoDecoyEntity(EntityType<? extends TorpedoDecoyEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item getDefaultItem() {
        return TorpedoDecoy.TORPEDO_DECOY_ITEM.get();
    }

    @Override
    public void tick() {
        super.tick();

        // Zeroed after super.tick, so whatever velocity the parent tick left, such as gravity, is
        // cancelled before the next move.
        if (firecontrolcompat$settled)
            setDeltaMovement(Vec3.ZERO);

        // Lifetime and pulses are decided only on the server; the client copy runs just the
        // movement handling above.
        if (level().isClientSide)
            return;

        if (tickCount >= LIFETIME) {
            discard();
            return;
        }
        // With both values at 20, pulses fall on ticks 20, 40, ..., 1180: 59 in all, since tick
        // 1200 discards the decoy first.
        if (tickCount >= WAKE_DELAY && tickCount % PULSE_PERIOD == 0)
            SonicPulse.decoy(level(), position(), getUUID());
    }

    /** 撞到方块后停住不再移动。 */
    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // Entity hits leave the decoy moving.
        if (result.getType() != HitResult.Type.BLOCK)
            return;

        firecontrolcompat$settled = true;
        setDeltaMovement(Vec3.ZERO);
        // Flags the velocity change so that it is sent to clients.
        hasImpulse = true;
    }
}
