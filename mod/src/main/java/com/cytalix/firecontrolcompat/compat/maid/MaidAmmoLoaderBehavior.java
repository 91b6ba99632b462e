package com.cytalix.firecontrolcompat.compat.maid;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.google.common.collect.ImmutableMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.Behavior;

/**
 * Core brain behavior that drives {@link MaidAmmoLoader} for as long as the maid
 * is an ammo loader, and releases her when she stops being one.
 */
final class MaidAmmoLoaderBehavior extends Behavior<EntityMaid> {
    MaidAmmoLoaderBehavior() {
        // No memory requirements, so the behavior can start on any tick where the maid counts as
        // an ammo loader.
        super(ImmutableMap.of());
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, EntityMaid maid) {
        return MaidAmmoLoader.isLoader(maid);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, EntityMaid maid, long gameTime) {
        return MaidAmmoLoader.isLoader(maid);
    }

    /**
     * Never timing out keeps the behavior running until canStillUse fails, and only then does stop
     * release her.
     */
    protected boolean timedOut(long gameTime) {
        return false;
    }

    @Override
    protected void tick(ServerLevel level, EntityMaid maid, long gameTime) {
        MaidAmmoLoader.tick(level, maid, gameTime);
    }

    @Override
    protected void stop(ServerLevel level, EntityMaid maid, long gameTime) {
        // Called once she stops being a loader, so whatever she held while loading is let go here.
        MaidAmmoLoader.release(level, maid);
    }
}
