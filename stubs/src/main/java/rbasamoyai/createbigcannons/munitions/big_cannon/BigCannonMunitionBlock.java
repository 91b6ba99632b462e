// Stand-in for Create Big Cannons' BigCannonMunitionBlock: a block that can be loaded into a big cannon by hand.
package rbasamoyai.createbigcannons.munitions.big_cannon;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public interface BigCannonMunitionBlock {
    /** The block a held item becomes when loaded at pos, facing along the cannon. */
    StructureTemplate.StructureBlockInfo getHandloadingInfo(ItemStack stack, BlockPos pos, Direction facing,
                                                            HolderLookup.Provider registries);
}
