// Stand-in for Create Big Cannons' FuzedBlockEntity: the fuze and tracer fitted to a placed shell, saved with it.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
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

    public void setFuze(ItemStack fuze) {
        this.fuze = fuze.copy();
        setChanged();
    }

    public void setTracer(ItemStack tracer) {
        this.tracer = tracer.copy();
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Fuze", fuze.saveOptional(registries));
        tag.put("Tracer", tracer.saveOptional(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        fuze = ItemStack.parseOptional(registries, tag.getCompound("Fuze"));
        tracer = ItemStack.parseOptional(registries, tag.getCompound("Tracer"));
    }
}
