package com.cytalix.firecontrolcompat.compat.yuushya;

import com.cytalix.firecontrolcompat.BlockEntityTypeAccess;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.yuushya.modelling.blockentity.showblock.ShowBlockEntity;
import com.yuushya.modelling.registries.BlockEntityRegistry;
import com.yuushya.modelling.registries.BlockRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

import rbasamoyai.createbigcannons.cannons.big_cannons.BigCannonBlock;

/**
 * Support for yuushya show blocks acting as Create: Big Cannons barrels: registers the show big cannon
 * barrel block and retypes show blocks between plain, medium and big cannon forms.
 */
public final class YuushyaBigCannonCompat {
    /** NBT key under which a show big cannon barrel stores its cannon behavior. */
    public static final String CANNON_BEHAVIOR_TAG = "FireControlEyeBigCannonBehavior";

    /**
     * Mod id checked by isAvailable, which decides whether the barrel block exists at all.
     */
    public static final String YUUSHYA = "yuushya_modelling";

    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("firecontrolcompat");

    // null while yuushya is absent, so nothing is registered then.
    public static final DeferredBlock<Block> SHOW_BIG_CANNON_BARREL =
            isAvailable() ? BLOCKS.register("yuushya_show_big_cannon_barrel", YuushyaBigCannonCompat::createBlock) : null;

    private YuushyaBigCannonCompat() {}

    public static boolean isAvailable() {
        return FireControlCompat.isModLoaded(YUUSHYA);
    }

    private static Block createBlock() {
        return new YuushyaShowBigCannonBarrelBlock(YuushyaShowBigCannonBarrelBlock.createProperties());
    }

    public static void register(IEventBus modEventBus) {
        // Without the barrel block, nothing is registered on the bus.
        if (SHOW_BIG_CANNON_BARREL == null) {
            return;
        }
        BLOCKS.register(modEventBus);
    }

    public static void initialize() {
        if (SHOW_BIG_CANNON_BARREL == null) {
            return;
        }
        // Adding the barrel to the show block entity type's valid blocks lets that entity type sit
        // on the barrel.
        addValidBlock(BlockEntityRegistry.SHOW_BLOCK_ENTITY.get(), SHOW_BIG_CANNON_BARREL.get());
    }

    /**
     * Whether a state is the show big cannon barrel. Always false when the block was never registered.
     */
    public static boolean isBigCannonBarrel(BlockState state) {
        return SHOW_BIG_CANNON_BARREL != null && state.is(SHOW_BIG_CANNON_BARREL.get());
    }

    /**
     * The cannon system a show block belongs to; NONE for everything that is not a cannon barrel.
     */
    public static YuushyaCannonType currentType(BlockState state) {
        // The big barrel is tested first; a state is never both big and medium.
        if (isBigCannonBarrel(state)) {
            return YuushyaCannonType.BIG;
        }
        return YuushyaMediumCannonCompat.isBarrel(state) ? YuushyaCannonType.MEDIUM : YuushyaCannonType.NONE;
    }

    /**
     * The systems a show block can be retyped to. MEDIUM is only offered while its block is available.
     */
    public static List<YuushyaCannonType> selectableTypes() {
        // With no big barrel registered, no retyping is offered at all.
        if (SHOW_BIG_CANNON_BARREL == null) {
            return List.of();
        }
        List<YuushyaCannonType> types = new ArrayList<>(3);
        types.add(YuushyaCannonType.NONE);
        if (YuushyaMediumCannonCompat.isAvailable()) {
            types.add(YuushyaCannonType.MEDIUM);
        }
        types.add(YuushyaCannonType.BIG);
        // Order is NONE, MEDIUM, BIG. When MEDIUM is absent, list positions stop matching
        // ordinals: BIG is then at index 1 but has ordinal 2.
        return List.copyOf(types);
    }

    /**
     * Retypes the show block at {@code pos}, carrying its show-block data across but dropping any
     * stored cannon behavior.
     */
    public static void setCannonType(ServerLevel level, BlockPos pos, YuushyaCannonType into) {
        // Invalid requests return silently without changing anything.
        if (SHOW_BIG_CANNON_BARREL == null || into == null) {
            return;
        }
        if (into == YuushyaCannonType.MEDIUM && !YuushyaMediumCannonCompat.isAvailable()) {
            return;
        }

        BlockState currentState = level.getBlockState(pos);
        BlockEntity currentEntity = level.getBlockEntity(pos);
        // Only show block entities, including the big cannon subclass, can be retyped.
        if (!(currentEntity instanceof ShowBlockEntity)) {
            return;
        }
        YuushyaCannonType from = currentType(currentState);
        if (from == into) {
            return;
        }

        // Computed before anything changes, so an unresolvable target leaves the block untouched.
        BlockState target = targetState(level, pos, currentState, from, into);
        if (target == null) {
            return;
        }

        // Keep the show-block data, but not the behavior of the old cannon type.
        CompoundTag blob = currentEntity.saveWithoutMetadata(level.registryAccess());
        // Both behavior keys are dropped so the new block entity never loads cannon state
        // belonging to the other system.
        blob.remove(CANNON_BEHAVIOR_TAG);
        blob.remove(YuushyaMediumCannonCompat.BEHAVIOR_TAG);

        level.setBlock(pos, target, Block.UPDATE_ALL);
        // Looked up again because setBlock installs a fresh block entity.
        BlockEntity rebuilt = level.getBlockEntity(pos);
        if (rebuilt instanceof ShowBlockEntity) {
            rebuilt.loadWithComponents(blob, level.registryAccess());
            rebuilt.setChanged();
            // Sent after loading so clients receive the carried-over show-block data.
            level.sendBlockUpdated(pos, target, target, Block.UPDATE_ALL);
            // Cannon placement logic runs last, once the block and its data are in place.
            if (into == YuushyaCannonType.BIG) {
                BigCannonBlock.onPlace(level, pos);
            } else if (into == YuushyaCannonType.MEDIUM) {
                YuushyaMediumCannonCompat.onPlace(level, pos);
            }
        }
    }

    /**
     * The block state of type {@code to} replacing {@code current}, on the same axis and with every
     * property the two share carried over, or {@code null} when the target cannot be resolved.
     */
    private static BlockState targetState(ServerLevel level, BlockPos pos, BlockState current, YuushyaCannonType from,
            YuushyaCannonType to) {
        // The axis is taken from the old state, before it is replaced.
        Direction.Axis axis = axisOf(level, pos, current, from);
        return switch (to) {
            // Not null here: setCannonType returns early when the barrel is unregistered.
            case BIG -> copySharedProperties(current, SHOW_BIG_CANNON_BARREL.get().defaultBlockState())
                    .setValue(YuushyaShowBigCannonBarrelBlock.CANNON_AXIS, axis);
            case MEDIUM -> {
                BlockState medium = YuushyaMediumCannonCompat.defaultState();
                // Null when the medium block is missing, and setCannonType then does nothing.
                yield medium == null ? null
                        : YuushyaMediumCannonCompat.withAxis(copySharedProperties(current, medium), axis);
            }
            // A plain show block has no cannon axis, so the axis is not carried over.
            case NONE -> copySharedProperties(current, BlockRegistry.SHOW_BLOCK.get().defaultBlockState());
        };
    }

    /**
     * The axis the block currently points along: the cannon axis for barrels, otherwise inferred from
     * neighbouring cannon blocks.
     */
    private static Direction.Axis axisOf(ServerLevel level, BlockPos pos, BlockState state, YuushyaCannonType from) {
        return switch (from) {
            case BIG -> state.getValue(YuushyaShowBigCannonBarrelBlock.CANNON_AXIS);
            case MEDIUM -> YuushyaMediumCannonCompat.axisOf(state);
            case NONE -> inferCannonAxis(level, pos, state);
        };
    }

    private static void addValidBlock(BlockEntityType<?> type, Block block) {
        // The set is copied, then swapped in through the accessor mixin.
        Set<Block> validBlocks = new HashSet<>(type.getValidBlocks());
        validBlocks.add(block);
        if (type instanceof BlockEntityTypeAccess access) {
            access.firecontrolcompat$setValidBlocks(validBlocks);
        } else {
            // Without the accessor the barrel is not a valid block for the show block entity type.
            FireControlCompat.LOGGER.info("[firecontrolcompat] block entity type left as it is (accessor mixin not applied)");
        }
    }

    /**
     * Infers the horizontal axis from adjacent cannon blocks running along it, falling back to the
     * block's horizontal facing.
     */
    private static Direction.Axis inferCannonAxis(ServerLevel level, BlockPos pos, BlockState state) {
        // The first match wins in Direction.values() order, so north and south, giving Z, are
        // checked before west and east, giving X.
        for (Direction direction : Direction.values()) {
            if (direction.getAxis() == Direction.Axis.Y) {
                continue;
            }
            BlockState neighbour = level.getBlockState(pos.relative(direction));
            if (neighbour.getBlock() instanceof BigCannonBlock block
                    && block.getFacing(neighbour).getAxis() == direction.getAxis()
                    && block.canConnectToSide(neighbour, direction.getOpposite())) {
                return direction.getAxis();
            }
            if (YuushyaMediumCannonCompat.runsAlong(neighbour, direction)) {
                return direction.getAxis();
            }
        }
        // The fallback requires the state to have HORIZONTAL_FACING.
        return state.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis();
    }

    /**
     * Carries over the properties the two states have in common.
     */
    private static BlockState copySharedProperties(BlockState from, BlockState into) {
        // Target properties the source lacks keep their default values.
        for (Property<?> property : from.getProperties()) {
            if (into.hasProperty(property)) {
                into = copyProperty(from, into, property);
            }
        }
        return into;
    }

    /**
     * Binding T lets setValue type-check for a wildcard property.
     */
    private static <T extends Comparable<T>> BlockState copyProperty(BlockState from, BlockState into, Property<T> property) {
        return into.setValue(property, from.getValue(property));
    }
}
