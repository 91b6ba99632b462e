// Stand-in for Minecraft's Behavior: a brain behaviour that starts when its conditions hold, ticks while it may go on
// and stops otherwise. The stand-in keeps no memories.
package net.minecraft.world.entity.ai.behavior;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public abstract class Behavior<E extends LivingEntity> implements BehaviorControl<E> {
    private Status status = Status.STOPPED;

    /**
     * The memory conditions are dropped, so tryStart checks only checkExtraStartConditions, where
     * Minecraft also requires the listed memories.
     */
    protected Behavior(Map<?, ?> entryCondition) {
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public final boolean tryStart(ServerLevel level, E entity, long gameTime) {
        if (!checkExtraStartConditions(level, entity)) return false;
        status = Status.RUNNING;
        start(level, entity, gameTime);
        return true;
    }

    @Override
    public final void tickOrStop(ServerLevel level, E entity, long gameTime) {
        if (!timedOut(gameTime) && canStillUse(level, entity, gameTime)) tick(level, entity, gameTime);
        else doStop(level, entity, gameTime);
    }

    @Override
    public final void doStop(ServerLevel level, E entity, long gameTime) {
        status = Status.STOPPED;
        stop(level, entity, gameTime);
    }

    protected boolean checkExtraStartConditions(ServerLevel level, E entity) {
        return true;
    }

    protected boolean canStillUse(ServerLevel level, E entity, long gameTime) {
        return false;
    }

    /**
     * Never times out here, where Minecraft ends a run after a random duration picked at start.
     */
    protected boolean timedOut(long gameTime) {
        return false;
    }

    protected void start(ServerLevel level, E entity, long gameTime) {
    }

    protected void tick(ServerLevel level, E entity, long gameTime) {
    }

    protected void stop(ServerLevel level, E entity, long gameTime) {
    }

    public enum Status { STOPPED, RUNNING }
}
