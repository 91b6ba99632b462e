// Stand-in for Vestalihy's TubusEntity: a launch tube standing in the world, loaded or empty, facing the way it was
// placed (its yaw).
package com.vestalihy.entity;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class TubusEntity extends Entity {
    private boolean loaded;

    public TubusEntity(EntityType<? extends TubusEntity> type, Level level) {
        super(type, level);
    }

    public boolean isEmpty() { return !loaded; }
    public void setLoaded(boolean loaded) { this.loaded = loaded; }
    public Direction getFacing() { return Direction.fromYRot(getYRot()); }

    /** A player uses the tube; the stand-in does nothing of its own. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Fires the loaded round; false when the tube is empty. */
    public boolean launch() {
        if (!loaded) return false;
        loaded = false;
        return true;
    }
}
