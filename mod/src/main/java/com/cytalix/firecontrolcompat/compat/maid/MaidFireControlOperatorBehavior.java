package com.cytalix.firecontrolcompat.compat.maid;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.google.common.collect.ImmutableMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.Behavior;

/**
 * Core brain behavior that drives {@link MaidFireControlOperator} for as long as
 * the maid is a fire-control operator, and releases her when she stops being one.
 */
final class MaidFireControlOperatorBehavior extends Behavior<EntityMaid> {
    MaidFireControlOperatorBehavior() {
        // No memory requirements, so the behavior can start on any tick where the maid counts as
        // an operator.
        super(ImmutableMap.of());
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, EntityMaid maid) {
        return MaidFireControlOperator.isOperator(maid);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, EntityMaid maid, long gameTime) {
        return MaidFireControlOperator.isOperator(maid);
    }

    /**
     * Never timing out keeps it running for as long as she stays an operator, so canStillUse alone
     * ends it.
     */
    protected boolean timedOut(long gameTime) {
        return false;
    }

    @Override
    protected void tick(ServerLevel level, EntityMaid maid, long gameTime) {
        MaidFireControlOperator.tick(level, maid, gameTime);
    }

    @Override
    protected void stop(ServerLevel level, EntityMaid maid, long gameTime) {
        // Runs when she stops being an operator, releasing the turret and seat state she held.
        MaidFireControlOperator.release(level, maid);
    }
}
