// Stand-in for Mianbao's TorpedolauncherheadBlockEntity: the head of its torpedo launcher, whose persistent data holds
// the loaded ammo and the owner.
package net.mcreator.myfirstmod.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class TorpedolauncherheadBlockEntity extends BlockEntity {
    public TorpedolauncherheadBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
