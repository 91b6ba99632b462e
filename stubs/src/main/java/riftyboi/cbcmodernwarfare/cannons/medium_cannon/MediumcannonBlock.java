// Stand-in for CBC Modern Warfare's MediumcannonBlock: a medium-cannon part, joined along its facing axis.
package riftyboi.cbcmodernwarfare.cannons.medium_cannon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public interface MediumcannonBlock {
    Direction getFacing(BlockState state);

    default boolean canConnectToSide(BlockState state, Direction direction) {
        return getFacing(state).getAxis() == direction.getAxis();
    }

    /** Joins a newly placed part to the cannon; there are no medium cannons to join in the stand-in world. */
    static void onPlace(Level level, BlockPos pos) {
    }
}
