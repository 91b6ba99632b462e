// Stand-in for Create Big Cannons' BigCannonBlockEntity: the block entity of a big cannon part, owning its behaviour.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class BigCannonBlockEntity extends BlockEntity implements IBigCannonBlockEntity {
    private BigCannonBehavior cannonBehavior;

    public BigCannonBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Makes the block entity's behaviours (Create does it when the block entity first ticks). */
    public void initialize() {
        if (cannonBehavior == null) cannonBehavior = new BigCannonBehavior(this);
    }

    @Override
    public BigCannonBehavior cannonBehavior() {
        initialize();
        return cannonBehavior;
    }
}
