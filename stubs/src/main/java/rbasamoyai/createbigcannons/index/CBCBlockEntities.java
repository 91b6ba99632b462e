// Stand-in for Create Big Cannons' CBCBlockEntities: its block-entity types, as holders.
package rbasamoyai.createbigcannons.index;

import java.util.HashSet;
import java.util.function.Supplier;

import net.minecraft.world.level.block.entity.BlockEntityType;

import rbasamoyai.createbigcannons.munitions.big_cannon.FuzedBlockEntity;

public final class CBCBlockEntities {
    private static BlockEntityType<FuzedBlockEntity> fuzedBlock;

    /** The block entity of placed shells; its valid blocks are the mod's own shells (none stand in here). */
    public static final Supplier<BlockEntityType<FuzedBlockEntity>> FUZED_BLOCK = () -> {
        if (fuzedBlock == null) {
            fuzedBlock = new BlockEntityType<>((pos, state) -> new FuzedBlockEntity(fuzedBlock, pos, state), new HashSet<>());
        }
        return fuzedBlock;
    };

    private CBCBlockEntities() {
    }
}
