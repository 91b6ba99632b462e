// Stand-in for Vestalihy's MalytkaEntity: a wire-steered Malyutka round in flight.
package com.vestalihy.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class MalytkaEntity extends Entity {
    public MalytkaEntity(EntityType<? extends MalytkaEntity> type, Level level) {
        super(type, level);
    }

    /** Whether the player steers the round by its wire; the stand-in round has no wire of its own. */
    public boolean isGuidedBy(Player driver) {
        return false;
    }
}
