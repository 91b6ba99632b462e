// Stand-in for CBC More Shells' torpedo tube block entity: a tube part and what is loaded in it.
package com.cainiao1053.cbcmoreshells.cannons.torpedo_tube;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBehavior;

public class TorpedoTubeBlockEntity extends BlockEntity implements ITorpedoTubeBlockEntity {
    private final BigCannonBehavior behavior = new BigCannonBehavior(this);

    public TorpedoTubeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public BigCannonBehavior cannonBehavior() {
        return behavior;
    }
}
