// Stand-in for Create Big Cannons' PartialBlockDamageManager: damage adds up per block, and a block gives way once
// its damage reaches ten times its hardness.
package rbasamoyai.createbigcannons.base;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class PartialBlockDamageManager {
    private final Map<BlockPos, Float> damage = new HashMap<>();

    public void damageBlock(BlockPos pos, float added, BlockState state, Level level, BiConsumer<Level, BlockPos> destroy) {
        BlockPos at = pos.immutable();
        float total = damage.getOrDefault(at, 0.0F) + added;
        if (total >= state.getDestroySpeed(level, at) * 10.0F) {
            damage.remove(at);
            destroy.accept(level, at);
        } else {
            damage.put(at, total);
        }
    }

    /** The damage the block at pos has taken and not yet given way to. */
    public float getDamage(BlockPos pos) {
        return damage.getOrDefault(pos, 0.0F);
    }

    public static void destroyBlockDefault(Level level, BlockPos pos) {
        level.removeBlock(pos, false);
    }
}
