// Stand-in for Mianbao's block registry: its torpedo rack, torpedo launcher, anti-personnel grenade launcher and caisson
// blocks, registered by name as the other mod does. Each keeps its facing and a block entity with persistent data;
// the grenade launcher exists once per loaded round count (antimangrenade, antimangrenade_1 to _6, and the same for
// antimangrenadelvse). A right-click on a rack, the torpedo launcher head or an antimangrenade launcher runs its
// reload procedure, as the other mod's blocks do.
package net.mcreator.myfirstmod.init;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.mcreator.myfirstmod.block.CaissonBlock;
import net.mcreator.myfirstmod.block.entity.TorpedolauncherheadBlockEntity;
import net.mcreator.myfirstmod.procedures.AntimangrenadechangeProcedure;
import net.mcreator.myfirstmod.procedures.RackreloadProcedure;
import net.mcreator.myfirstmod.procedures.Torpedo_launcher_reloadProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

public final class MianbaosModernwarfareModBlocks {
    private static final Use RACK_RELOAD = (level, pos, state, player) ->
        RackreloadProcedure.execute(level, pos.getX(), pos.getY(), pos.getZ(), player);
    private static final Block RACK_BLOCK = block("rack", RACK_RELOAD);
    private static final Block TORPEDO_RACK_BLOCK = block("highexplosivevisualguidedtorpedorack", RACK_RELOAD);
    private static final Block TORPEDO_LAUNCHER_HEAD_BLOCK = block("torpedolauncherhead", TorpedolauncherheadBlockEntity::new,
        (level, pos, state, player) ->
            Torpedo_launcher_reloadProcedure.execute(level, pos.getX(), pos.getY(), pos.getZ(), state, player));
    private static final Block TORPEDO_LAUNCHER_TAIL_BLOCK = block("torpedolaunchertail");

    private static final Block ATGM_MISSILEMIXEDLAUNCHER_BLOCK = launcher("atgm_missilemixedlauncher");

    // The loaded aircraft bomb racks and the cruise-missile rail: their round is the block itself.
    private static final Block BOMBRACK_BLOCK = block("bombrack");
    private static final Block JDAM_1RACK_BLOCK = block("jdam_1rack");
    private static final Block CRUISEMISSILERACK_BLOCK = block("cruisemissilerack");
    public static final Supplier<Block> BOMBRACK = () -> BOMBRACK_BLOCK;
    public static final Supplier<Block> JDAM_1RACK = () -> JDAM_1RACK_BLOCK;
    public static final Supplier<Block> CRUISEMISSILERACK = () -> CRUISEMISSILERACK_BLOCK;
    private static final Block ATGM_MISSILEMIXEDLAUNCHER_2_BLOCK = launcher("atgm_missilemixedlauncher_2");

    public static final Supplier<Block> RACK = () -> RACK_BLOCK;
    /** The aircraft's mixed air-to-ground missile racks; slot 0 of their block entity holds the rounds. */
    public static final Supplier<Block> ATGM_MISSILEMIXEDLAUNCHER = () -> ATGM_MISSILEMIXEDLAUNCHER_BLOCK;
    public static final Supplier<Block> ATGM_MISSILEMIXEDLAUNCHER_2 = () -> ATGM_MISSILEMIXEDLAUNCHER_2_BLOCK;
    public static final Supplier<Block> HIGHEXPLOSIVEVISUALGUIDEDTORPEDORACK = () -> TORPEDO_RACK_BLOCK;
    public static final Supplier<Block> TORPEDOLAUNCHERHEAD = () -> TORPEDO_LAUNCHER_HEAD_BLOCK;
    public static final Supplier<Block> TORPEDOLAUNCHERTAIL = () -> TORPEDO_LAUNCHER_TAIL_BLOCK;

    static {
        Use change = (level, pos, state, player) ->
            AntimangrenadechangeProcedure.execute(level, pos.getX(), pos.getY(), pos.getZ(), player);
        for (String family : new String[] {"antimangrenade", "antimangrenadelvse"}) {
            Use use = family.equals("antimangrenade") ? change : null;
            block(family, use);
            for (int rounds = 1; rounds <= 6; rounds++) block(family + "_" + rounds, use);
        }
        Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", "caisson"),
            new CaissonBlock(Block.Properties.of()));
    }

    private MianbaosModernwarfareModBlocks() {
    }

    private static Block block(String name) {
        return block(name, null);
    }

    private static Block block(String name, Use use) {
        return block(name, MachineBlockEntity::new, use);
    }

    private static Block launcher(String name) {
        return block(name, LauncherBlockEntity::new, null);
    }

    private static Block block(String name, Factory entity, Use use) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("mianbaos_modernwarfare", name),
            new Machine(Block.Properties.of(), entity, use));
    }

    /** The block entity of a Mianbao launcher or rack: one slot, slot 0, holding its rounds. */
    public static final class LauncherBlockEntity extends BlockEntity implements net.minecraft.world.Container {
        private net.minecraft.world.item.ItemStack rounds = net.minecraft.world.item.ItemStack.EMPTY;

        LauncherBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
            super(type, pos, state);
        }

        @Override
        public int getContainerSize() {
            return 1;
        }

        @Override
        public net.minecraft.world.item.ItemStack getItem(int slot) {
            return slot == 0 ? rounds : net.minecraft.world.item.ItemStack.EMPTY;
        }

        @Override
        public void setItem(int slot, net.minecraft.world.item.ItemStack stack) {
            if (slot == 0) rounds = stack;
        }
    }

    /** A Mianbao machine block: it faces the player who placed it, holds a block entity and may run a procedure on use. */
    public static final class Machine extends HorizontalDirectionalBlock implements EntityBlock {
        private final Factory entity;
        private final Use use;
        private BlockEntityType<BlockEntity> type;

        Machine(Properties properties, Factory entity, Use use) {
            super(properties);
            this.entity = entity;
            this.use = use;
            this.type = new BlockEntityType<>((pos, state) -> entity.create(this.type, pos, state), java.util.Set.of(this));
        }

        @Override
        protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
            return simpleCodec(properties -> new Machine(properties, entity, use));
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

        @Override
        protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
            if (use == null) return InteractionResult.PASS;
            use.run(level, pos, state, player);
            return InteractionResult.SUCCESS;
        }
    }

    /** What a right-click on a machine runs. */
    @FunctionalInterface
    interface Use {
        void run(Level level, BlockPos pos, BlockState state, Player player);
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
