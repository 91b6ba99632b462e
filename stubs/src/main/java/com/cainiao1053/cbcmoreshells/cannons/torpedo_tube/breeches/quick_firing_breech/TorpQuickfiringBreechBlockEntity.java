// Stand-in for CBC More Shells' TorpQuickfiringBreechBlockEntity: the breech, open or shut, and cooling down after use.
package com.cainiao1053.cbcmoreshells.cannons.torpedo_tube.breeches.quick_firing_breech;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBehavior;

public class TorpQuickfiringBreechBlockEntity extends BlockEntity {
    private final BigCannonBehavior behavior = new BigCannonBehavior(this);
    private boolean open;
    private boolean cooldown;

    public TorpQuickfiringBreechBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public BigCannonBehavior cannonBehavior() {
        return behavior;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean onInteractionCooldown() {
        return cooldown;
    }

    public void setInteractionCooldown(boolean cooldown) {
        this.cooldown = cooldown;
    }
}
