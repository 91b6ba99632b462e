// Stand-in for Create Big Cannons' FuzedBlockEntity: the fuze and tracer fitted to a placed shell.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FuzedBlockEntity extends BlockEntity {
    private ItemStack fuze = ItemStack.EMPTY;
    private ItemStack tracer = ItemStack.EMPTY;

    public FuzedBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public ItemStack getFuze() {
        return fuze;
    }

    public ItemStack getTracer() {
        return tracer;
    }
}
