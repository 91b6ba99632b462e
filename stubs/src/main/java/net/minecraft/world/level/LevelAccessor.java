// Stand-in for Minecraft's LevelAccessor: a world that blocks can be read from (here only Level is one).
package net.minecraft.world.level;

public interface LevelAccessor extends LevelReader {
    boolean isClientSide();

    net.minecraft.core.RegistryAccess registryAccess();

    boolean setBlock(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state, int flags);
}
