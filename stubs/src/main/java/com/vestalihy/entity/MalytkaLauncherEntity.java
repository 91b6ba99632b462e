// Stand-in for Vestalihy's MalytkaLauncherEntity: the Malyutka launcher standing in the world.
package com.vestalihy.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MalytkaLauncherEntity extends Entity {
    public MalytkaLauncherEntity(EntityType<? extends MalytkaLauncherEntity> type, Level level) {
        super(type, level);
    }
}
