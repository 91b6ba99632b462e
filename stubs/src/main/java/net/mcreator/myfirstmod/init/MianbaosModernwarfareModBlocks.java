// Stand-in for Mianbao's block registry: its torpedo rack, torpedo launcher, anti-personnel grenade launcher and caisson
// blocks, registered by name as the other mod does. Each keeps its facing and a block entity with persistent data;
// the grenade launcher exists once per loaded round count (antimangrenade, antimangrenade_1 to _6, and the same for
// antimangrenadelvse).
package net.mcreator.myfirstmod.init;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.mcreator.myfirstmod.block.CaissonBlock;
import net.mcreator.myfirstmod.block.entity.TorpedolauncherheadBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public final class MianbaosModernwarfareModBlocks {
    private static final Block RACK_BLOCK = block("rack");
    private static final Block TORPEDO_RACK_BLOCK = block("highexplosivevisualguidedtorpedorack");
    private static final Block TORPEDO_LAUNCHER_HEAD_BLOCK = Registry.register(BuiltInRegistries.BLOCK,
        ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "torpedolauncherhead"),
        new Machine(Block.Properties.of(), TorpedolauncherheadBlockEntity::new));
    private static final Block TORPEDO_LAUNCHER_TAIL_BLOCK = block("torpedolaunchertail");

    public static final Supplier<Block> RACK = () -> RACK_BLOCK;
    public static final Supplier<Block> HIGHEXPLOSIVEVISUALGUIDEDTORPEDORACK = () -> TORPEDO_RACK_BLOCK;
    public static final Supplier<Block> TORPEDOLAUNCHERHEAD = () -> TORPEDO_LAUNCHER_HEAD_BLOCK;
    public static final Supplier<Block> TORPEDOLAUNCHERTAIL = () -> TORPEDO_LAUNCHER_TAIL_BLOCK;

    static {
        for (String family : new String[] {"antimangrenade", "antimangrenadelvse"}) {
            block(family);
            for (int rounds = 1; rounds <= 6; rounds++) block(family + "_" + rounds);
        }
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "caisson"),
            new CaissonBlock(Block.Properties.of()));
    }

    private MianbaosModernwarfareModBlocks() {
    }

    private static Block block(String name) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", name),
            new Machine(Block.Properties.of(), MachineBlockEntity::new));
    }

    /** A Mianbao machine block: it faces the player who placed it and holds a block entity. */
    public static final class Machine extends HorizontalDirectionalBlock implements EntityBlock {
        private final Factory entity;
        private BlockEntityType<BlockEntity> type;

        Machine(Properties properties, Factory entity) {
            super(properties);
            this.entity = entity;
            this.type = new BlockEntityType<>((pos, state) -> entity.create(this.type, pos, state), java.util.Set.of(this));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return simpleCodec(properties -> new Machine(properties, entity));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            builder.add(FACING);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return type.create(pos, state);
        }
    }

    /** Makes a machine's block entity. */
    @FunctionalInterface
    interface Factory {
        BlockEntity create(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    /** The block entity of a Mianbao machine; the mod's state lives in its persistent data. */
    public static final class MachineBlockEntity extends BlockEntity {
        MachineBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
            super(type, pos, state);
        }
    }
}
