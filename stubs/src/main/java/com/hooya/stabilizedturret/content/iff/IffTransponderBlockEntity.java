// Stand-in for the fire-control mod's IFF transponder: a block answering on one channel while enabled.
package com.hooya.stabilizedturret.content.iff;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds a channel, empty at first, and an enabled flag, true at first, with plain getters and
 * setters.
 */
public class IffTransponderBlockEntity extends BlockEntity {
    public static final Block BLOCK = new Block(BlockBehaviour.Properties.of());
    public static final BlockEntityType<IffTransponderBlockEntity> TYPE =
        new BlockEntityType<>(IffTransponderBlockEntity::new, Set.of(BLOCK));

    private String channel = "";
    private boolean enabled = true;

    public IffTransponderBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public String getChannel() { return channel; }
    public void setChannel(String channel) { this.channel = channel; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
}
