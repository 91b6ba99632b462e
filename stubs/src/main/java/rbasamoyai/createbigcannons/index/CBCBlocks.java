// Stand-in for Create Big Cannons' CBCBlocks: its blocks that the mod names, as holders.
package rbasamoyai.createbigcannons.index;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonTubeBlock;
import rbasamoyai.createbigcannons.cannons.big_cannons.material.BigCannonMaterial;

public final class CBCBlocks {
    private static final Block NETHERSTEEL_BARREL =
        new BigCannonTubeBlock(BlockBehaviour.Properties.of().strength(5.0F), BigCannonMaterial.NETHERSTEEL);

    public static final Supplier<Block> NETHERSTEEL_CANNON_BARREL = () -> NETHERSTEEL_BARREL;

    private CBCBlocks() {
    }
}
