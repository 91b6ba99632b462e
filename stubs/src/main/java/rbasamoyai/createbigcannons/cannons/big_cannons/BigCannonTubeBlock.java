// Stand-in for Create Big Cannons' cannon barrel blocks: a barrel of one material, facing along its FACING.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import rbasamoyai.createbigcannons.cannons.big_cannons.cannon_end.BigCannonEnd;
import rbasamoyai.createbigcannons.cannons.big_cannons.material.BigCannonMaterial;
import rbasamoyai.createbigcannons.crafting.casting.CannonCastShape;

public class BigCannonTubeBlock extends Block implements BigCannonBlock, EntityBlock {
    private static final Set<Block> TUBES = new HashSet<>();
    public static final BlockEntityType<BigCannonBlockEntity> TYPE = new BlockEntityType<>(
        (pos, state) -> new BigCannonBlockEntity(BigCannonTubeBlock.TYPE, pos, state), TUBES);

    private final BigCannonMaterial material;

    public BigCannonTubeBlock(Properties properties, BigCannonMaterial material) {
        super(properties);
        this.material = material;
        TUBES.add(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.FACING);
    }

    @Override
    public BigCannonMaterial getCannonMaterial() {
        return material;
    }

    @Override
    public CannonCastShape getCannonShape() {
        return CannonCastShape.CANNON_BARREL;
    }

    @Override
    public Direction getFacing(BlockState state) {
        return state.getValue(BlockStateProperties.FACING);
    }

    @Override
    public BigCannonEnd getDefaultOpeningType() {
        return BigCannonEnd.OPEN;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return TYPE.create(pos, state);
    }
}
