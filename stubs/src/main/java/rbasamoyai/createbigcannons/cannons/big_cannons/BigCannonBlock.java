// Stand-in for Create Big Cannons' BigCannonBlock: a big cannon part, joined to its neighbours along its facing axis
// when both sides accept the joint and are of the same material.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

import rbasamoyai.createbigcannons.cannons.big_cannons.cannon_end.BigCannonEnd;
import rbasamoyai.createbigcannons.cannons.big_cannons.material.BigCannonMaterial;
import rbasamoyai.createbigcannons.crafting.casting.CannonCastShape;

public interface BigCannonBlock {
    BigCannonMaterial getCannonMaterial();

    CannonCastShape getCannonShape();

    Direction getFacing(BlockState state);

    BigCannonEnd getDefaultOpeningType();

    default boolean canConnectToSide(BlockState state, Direction side) {
        return getFacing(state).getAxis() == side.getAxis();
    }

    default BigCannonMaterial getCannonMaterialInLevel(LevelAccessor level, BlockState state, BlockPos pos) {
        return getCannonMaterial();
    }

    /** Lets go of the neighbours when the part is removed. */
    default void onRemoveCannon(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        for (Direction side : Direction.values()) {
            if (level.getBlockEntity(pos.relative(side)) instanceof IBigCannonBlockEntity neighbour) {
                neighbour.cannonBehavior().setConnectedFace(side.getOpposite(), false);
            }
        }
    }

    /** Joins a newly placed part to the parts before and behind it. */
    static void onPlace(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BigCannonBlock block) || !(level.getBlockEntity(pos) instanceof IBigCannonBlockEntity cannon)) {
            return;
        }
        for (Direction side : Direction.values()) {
            if (side.getAxis() != block.getFacing(state).getAxis()) continue;
            BlockPos at = pos.relative(side);
            BlockState other = level.getBlockState(at);
            if (other.getBlock() instanceof BigCannonBlock neighbour && level.getBlockEntity(at) instanceof IBigCannonBlockEntity next
                    && block.canConnectToSide(state, side) && neighbour.canConnectToSide(other, side.getOpposite())
                    && block.getCannonMaterialInLevel(level, state, pos) == neighbour.getCannonMaterialInLevel(level, other, at)) {
                cannon.cannonBehavior().setConnectedFace(side, true);
                next.cannonBehavior().setConnectedFace(side.getOpposite(), true);
            }
        }
    }
}
