// Stand-in for Minecraft's ExplosionDamageCalculator: how an explosion treats blocks; the stand-in adds nothing.
package net.minecraft.world.level;

public class ExplosionDamageCalculator {
    public boolean shouldBlockExplode(Explosion explosion, BlockGetter level, net.minecraft.core.BlockPos pos,
                                      net.minecraft.world.level.block.state.BlockState state, float power) {
        return true;
    }

    public boolean shouldDamageEntity(Explosion explosion, net.minecraft.world.entity.Entity entity) {
        return true;
    }
}
