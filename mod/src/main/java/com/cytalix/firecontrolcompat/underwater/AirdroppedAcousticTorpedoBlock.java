/*
 * A variant of the acoustic torpedo block that differs only in its own codec and in the airdropped
 * projectile type it hands out; everything else comes from AcousticTorpedoBlock.
 */
package com.cytalix.firecontrolcompat.underwater;

import com.mojang.serialization.MapCodec;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The airdropped acoustic torpedo block; it spawns the airdropped torpedo projectile.
 */
public class AirdroppedAcousticTorpedoBlock extends AcousticTorpedoBlock {

    /**
     * The codec rebuilds the block from its properties alone through this class's constructor.
     */
    private static final MapCodec<AirdroppedAcousticTorpedoBlock> CODEC =
            simpleCodec(AirdroppedAcousticTorpedoBlock::new);

    public AirdroppedAcousticTorpedoBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends DirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    public EntityType<? extends AcousticTorpedoProjectile> getAssociatedEntityType() {
        // The holder is filled during entity registration and is read again on each call.
        return AcousticTorpedoes.AIRDROPPED_ACOUSTIC_TORPEDO_ENTITY.get();
    }
}
