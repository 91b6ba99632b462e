// Stand-in for CBC More Shells' FuzedTorpedoProjectileBlock: a torpedo round with a fuze; placed, it keeps fuze and
// tracer in its block entity (those of the item it was placed from), and on an item the fuze rides on the custom data.
package com.cainiao1053.cbcmoreshells.munitions.big_cannon;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBlockEntity;

public abstract class FuzedTorpedoProjectileBlock<BE extends FuzedBlockEntity, T extends FuzedCannonTorpedoProjectile>
        extends TorpedoProjectileBlock<T> implements EntityBlock {
    protected FuzedTorpedoProjectileBlock(Properties properties) {
        super(properties);
    }

    public abstract Class<BE> getBlockEntityClass();

    public abstract BlockEntityType<? extends BE> getBlockEntityType();

    public abstract boolean isBaseFuze();

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return getBlockEntityType().create(pos, state);
    }

    /** The round placed from an item keeps the item's fuze and tracer. */
    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.getBlockEntity(pos) instanceof FuzedBlockEntity fittings) {
            fittings.setFuze(getFuzeFromItemStack(stack));
            fittings.setTracer(getTracerFromItemStack(stack));
        }
    }

    @Override
    public AbstractCannonTorpedoProjectile getProjectile(Level level, List<StructureTemplate.StructureBlockInfo> blocks) {
        AbstractCannonTorpedoProjectile projectile = super.getProjectile(level, blocks);
        if (projectile instanceof FuzedCannonTorpedoProjectile fuzed && !blocks.isEmpty() && blocks.get(0).nbt() != null) {
            fuzed.setFuze(ItemStack.parseOptional(level.registryAccess(), blocks.get(0).nbt().getCompound("Fuze")));
        }
        return projectile;
    }

    @Override
    public StructureTemplate.StructureBlockInfo getHandloadingInfo(ItemStack stack, BlockPos pos, Direction facing,
                                                                   HolderLookup.Provider registries) {
        StructureTemplate.StructureBlockInfo info = super.getHandloadingInfo(stack, pos, facing, registries);
        info.nbt().put("Fuze", getFuzeFromItemStack(stack).saveOptional(registries));
        return info;
    }

    /** The fuze fitted to a round item, or an empty stack. */
    public static ItemStack getFuzeFromItemStack(ItemStack stack) {
        return getFittingFromItemStack(stack, "Fuze");
    }
}
