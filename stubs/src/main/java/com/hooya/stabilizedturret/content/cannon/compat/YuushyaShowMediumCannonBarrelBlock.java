// Stand-in for the fire-control mod's Yuushya show block that acts as a medium cannon barrel: its axis property.
package com.hooya.stabilizedturret.content.cannon.compat;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public final class YuushyaShowMediumCannonBarrelBlock {
    public static final EnumProperty<Direction.Axis> CANNON_AXIS = EnumProperty.create("cannon_axis", Direction.Axis.class);

    private YuushyaShowMediumCannonBarrelBlock() {
    }
}
