// Stand-in for Create Big Cannons' BigCannonBehavior: which faces of a cannon part are joined and welded to the
// next part, saved as bit masks, and the munition block loaded in it; a change marks its block entity changed.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

public class BigCannonBehavior {
    private final BlockEntity blockEntity;
    private int connected;
    private int welded;
    private net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo loaded =
        new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo(
            net.minecraft.core.BlockPos.ZERO, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), null);

    public BigCannonBehavior(BlockEntity blockEntity) {
        this.blockEntity = blockEntity;
    }

    public boolean isConnectedTo(Direction side) {
        return (connected & bit(side)) != 0;
    }

    public void setConnectedFace(Direction side, boolean value) {
        connected = value ? connected | bit(side) : connected & ~bit(side);
        blockEntity.setChanged();
    }

    public void setWelded(Direction side, boolean value) {
        welded = value ? welded | bit(side) : welded & ~bit(side);
        blockEntity.setChanged();
    }

    public void write(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        tag.putInt("Connected", connected);
        tag.putInt("Welded", welded);
    }

    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        connected = tag.getInt("Connected");
        welded = tag.getInt("Welded");
    }

    /** The munition block loaded here (air when empty). */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo block() {
        return loaded;
    }

    /** Whether the block can go in: something is offered and the part is empty. */
    public boolean canLoadBlock(net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo info) {
        return info != null && !info.state().isAir() && loaded.state().isAir();
    }

    public void loadBlock(net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo info) {
        loaded = info;
        blockEntity.setChanged();
    }

    public void removeBlock() {
        loaded = new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo(
            loaded.pos(), net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), null);
        blockEntity.setChanged();
    }

    /** Loads the block when it can go in; true when it did. */
    public boolean tryLoadingBlock(net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate.StructureBlockInfo info) {
        if (!canLoadBlock(info)) return false;
        loadBlock(info);
        return true;
    }

    private static int bit(Direction side) {
        return 1 << side.ordinal();
    }
}
