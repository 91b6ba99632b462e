// Stand-in for Minecraft's Blocks: the few vanilla blocks the stand-in world is built from.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = new Block(BlockBehaviour.Properties.of().air());
    public static final Block BARRIER = new Block(BlockBehaviour.Properties.of().strength(-1.0F, 3600000.0F));
    public static final Block STONE = new Block(BlockBehaviour.Properties.of().strength(1.5F));
    public static final Block GOLD_BLOCK = new Block(BlockBehaviour.Properties.of().strength(3.0F, 6.0F));
    /**
     * FIRE and SHORT_GRASS are plain Block instances here, not Minecraft's own fire and grass
     * classes.
     */
    public static final Block FIRE = new Block(BlockBehaviour.Properties.of().noCollission());
    public static final Block SHORT_GRASS = new Block(BlockBehaviour.Properties.of().noCollission());
    public static final Block WATER = new LiquidBlock(net.minecraft.world.level.material.Fluids.WATER,
        BlockBehaviour.Properties.of().noCollission());

    private Blocks() {
    }
}
