// Stand-in for CBC More Shells' TorpedoProjectileBlock: a placeable torpedo round, loaded by hand into a tube and
// turned into its projectile entity when fired. Its tracer rides on the item's custom data.
package com.cainiao1053.cbcmoreshells.munitions.big_cannon;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import rbasamoyai.createbigcannons.munitions.big_cannon.BigCannonMunitionBlock;

public abstract class TorpedoProjectileBlock<T extends AbstractCannonTorpedoProjectile> extends DirectionalBlock
        implements BigCannonMunitionBlock {
    protected TorpedoProjectileBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    public abstract EntityType<? extends T> getAssociatedEntityType();

    /** The projectile the loaded blocks of a round become. */
    public AbstractCannonTorpedoProjectile getProjectile(Level level, List<StructureTemplate.StructureBlockInfo> blocks) {
        return getAssociatedEntityType().create(level);
    }

    /** The projectile the round placed at pos becomes. */
    public AbstractCannonTorpedoProjectile getProjectile(Level level, BlockPos pos, BlockState state) {
        return getAssociatedEntityType().create(level);
    }

    /** The item a loaded round comes back out as. */
    public ItemStack getExtractedItem(StructureTemplate.StructureBlockInfo info, HolderLookup.Provider registries) {
        return new ItemStack(this);
    }

    @Override
    public StructureTemplate.StructureBlockInfo getHandloadingInfo(ItemStack stack, BlockPos pos, Direction facing,
                                                                   HolderLookup.Provider registries) {
        CompoundTag nbt = new CompoundTag();
        nbt.put("Tracer", getTracerFromItemStack(stack).saveOptional(registries));
        return new StructureTemplate.StructureBlockInfo(pos, defaultBlockState().setValue(FACING, facing), nbt);
    }

    /** The tracer fitted to a round item, or an empty stack. */
    public static ItemStack getTracerFromItemStack(ItemStack stack) {
        return getFittingFromItemStack(stack, "Tracer");
    }

    /** The fitting a round item keeps under the key of its custom data, or an empty stack. */
    protected static ItemStack getFittingFromItemStack(ItemStack stack, String key) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data == null ? ItemStack.EMPTY
            : ItemStack.parseOptional(RegistryAccess.BUILT_IN, data.copyTag().getCompound(key));
    }
}
