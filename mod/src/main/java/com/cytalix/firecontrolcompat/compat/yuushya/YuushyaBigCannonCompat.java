package com.cytalix.firecontrolcompat.compat.yuushya;

import com.cytalix.firecontrolcompat.BlockEntityTypeAccess;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.yuushya.modelling.blockentity.showblock.ShowBlockEntity;
import com.yuushya.modelling.registries.BlockEntityRegistry;
import com.yuushya.modelling.registries.BlockRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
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
 * Yuushya Modelling bridge for Create Big Cannons big cannon barrels.
 *
 * <p>Registers a show barrel block that shares Yuushya's {@link ShowBlockEntity}, and converts
 * shown parts in place between the cannon types of {@link YuushyaCannonType}.
 * See {@link YuushyaMediumCannonCompat} for the medium-cannon counterpart.
 */
public final class YuushyaBigCannonCompat {
    /** Saved-data key of this mod's cannon behavior; dropped from the block entity data on a convert. */
    public static final String CANNON_BEHAVIOR_TAG = "FireControlEyeBigCannonBehavior";

    /**
     * Mod id passed to FireControlCompat.isModLoaded. Every availability check in this class goes
     * through it, so a mismatch keeps the whole compat off.
     */
    public static final String YUUSHYA = "yuushya_modelling";

    /** Ensures the "compat skipped" message is logged only once. */
    private static final AtomicBoolean SKIP_LOGGED = new AtomicBoolean(false);

    /**
     * compareAndSet lets exactly one caller win, even when register and initialize both run
     * without Yuushya. Only the first entry name is ever logged.
     */
    public static void logCompatSkippedOnce(String entry) {
        if (SKIP_LOGGED.compareAndSet(false, true)) {
            FireControlCompat.LOGGER.info("yuushya: compat skipped (mod absent) entry={}", entry);
        }
    }

    /**
     * Only hooked to the mod bus by register, so nothing is registered when Yuushya is absent.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("firecontrolcompat");
    /** The show barrel. Null when Yuushya is absent; gates the whole compat feature. */
    public static final DeferredBlock<Block> SHOW_BIG_CANNON_BARREL =
            isAvailable() ? BLOCKS.register("yuushya_show_big_cannon_barrel", YuushyaBigCannonCompat::createBlock)
                    : null;

    private YuushyaBigCannonCompat() {
    }

    public static boolean isAvailable() {
        return FireControlCompat.isModLoaded(YUUSHYA);
    }

    private static Block createBlock() {
        return new YuushyaShowBigCannonBarrelBlock(YuushyaShowBigCannonBarrelBlock.createProperties());
    }

    public static void register(IEventBus modEventBus) {
        if (!isAvailable()) {
            logCompatSkippedOnce("register");
            return;
        }
        // The field was fixed at class initialization, so BLOCKS stays off the bus whenever it
        // came out null.
        if (SHOW_BIG_CANNON_BARREL == null) {
            return;
        }
        BLOCKS.register(modEventBus);
    }

    /** Add the big barrel to Yuushya's ShowBlock block entity type as a valid block. No-op when
     *  Yuushya is absent. */
    public static void initialize() {
        if (!isAvailable()) {
            logCompatSkippedOnce("initialize");
            return;
        }
        if (SHOW_BIG_CANNON_BARREL == null) {
            return;
        }
        // Both deferred holders are resolved here, so this must run after registration has
        // finished.
        BlockEntityType<?> showBlockEntity = BlockEntityRegistry.SHOW_BLOCK_ENTITY.get();
        addValidBlock(showBlockEntity, SHOW_BIG_CANNON_BARREL.get());
    }

    /** True when {@code state} is this compat's show big-cannon barrel block. */
    public static boolean isBigCannonBarrel(BlockState state) {
        // Checked before get() because the field is null without Yuushya.
        return SHOW_BIG_CANNON_BARREL != null && state.is(SHOW_BIG_CANNON_BARREL.get());
    }

    /** The cannon type the shown block at {@code state} is ({@link YuushyaCannonType#NONE} for a
     *  non-cannon part). */
    public static YuushyaCannonType currentType(BlockState state) {
        if (isBigCannonBarrel(state)) {
            return YuushyaCannonType.BIG;
        }
        if (YuushyaMediumCannonCompat.isBarrel(state)) {
            return YuushyaCannonType.MEDIUM;
        }
        return YuushyaCannonType.NONE;
    }

    /** The cannon types {@link #setCannonType} can convert to: {@link YuushyaCannonType#NONE},
     *  {@link YuushyaCannonType#MEDIUM} when the medium compat is available, and
     *  {@link YuushyaCannonType#BIG}. Empty when the big barrel is not registered. */
    public static List<YuushyaCannonType> selectableTypes() {
        if (SHOW_BIG_CANNON_BARREL == null) {
            return List.of();
        }
        // At most three entries: NONE, MEDIUM, BIG.
        List<YuushyaCannonType> types = new ArrayList<>(3);
        types.add(YuushyaCannonType.NONE);
        if (YuushyaMediumCannonCompat.isAvailable()) {
            types.add(YuushyaCannonType.MEDIUM);
        }
        types.add(YuushyaCannonType.BIG);
        return List.copyOf(types);
    }

    /** Convert the shown part at {@code pos} to {@code target}, or back to a plain show block when
     *  {@code target} is {@link YuushyaCannonType#NONE}, in place. The block entity's saved data is
     *  carried across the block swap, minus this mod's cannon behavior and the stabilized turret
     *  behavior, then the target's placement hook runs. A no-op when {@code target} is unavailable,
     *  equals the current type, or the position holds no show block entity. */
    public static void setCannonType(ServerLevel level, BlockPos pos, YuushyaCannonType target) {
        if (SHOW_BIG_CANNON_BARREL == null || target == null) {
            return;
        }
        if (target == YuushyaCannonType.MEDIUM && !YuushyaMediumCannonCompat.isAvailable()) {
            return;
        }
        BlockState from = level.getBlockState(pos);
        BlockEntity oldBe = level.getBlockEntity(pos);
        // Only a show block entity has data worth carrying over; any other block is left
        // untouched.
        if (!(oldBe instanceof ShowBlockEntity)) {
            return;
        }
        YuushyaCannonType current = currentType(from);
        // No swap for an equal type, so the cannon behavior data stays in place.
        if (current == target) {
            return;
        }

        BlockState to = targetState(level, pos, from, current, target);
        if (to == null) {
            return;
        }

        // Snapshot taken before setBlock, because replacing the block replaces its block entity.
        // Metadata is left out so the new entity keeps its own id and position.
        CompoundTag saved = oldBe.saveWithoutMetadata(level.registryAccess());
        // Behavior state of the old type is dropped, so the new type's behaviors start fresh
        // instead of loading foreign data.
        saved.remove(CANNON_BEHAVIOR_TAG);
        saved.remove(YuushyaMediumCannonCompat.BEHAVIOR_TAG);
        // Flag 3 both notifies neighbours and sends the change to clients.
        level.setBlock(pos, to, 3);

        // If the new state has no show block entity, the saved data is discarded and no placement
        // hook runs.
        BlockEntity newBe = level.getBlockEntity(pos);
        if (newBe instanceof ShowBlockEntity) {
            newBe.loadWithComponents(saved, level.registryAccess());
            newBe.setChanged();
            // Sent again after loading, so clients receive the restored data and not the fresh
            // entity's.
            level.sendBlockUpdated(pos, to, to, 3);
            // Run the placement hook of the new cannon type.
            if (target == YuushyaCannonType.BIG) {
                // Runs only after the saved data is loaded. NONE has no hook.
                BigCannonBlock.onPlace(level, pos);
            } else if (target == YuushyaCannonType.MEDIUM) {
                YuushyaMediumCannonCompat.onPlace(level, pos);
            }
        }
    }

    /** Display name of {@code type}'s single barrel block from {@code cbcmoreshells}, used as the
     *  convert button's text. {@code null} when the type has no such block, the block is not
     *  registered, or the lookup fails. */
    public static Component barrelDisplayName(YuushyaCannonType type) {
        // Any failure during the lookup yields null instead of propagating to the caller.
        try {
            String name = singleBarrelName(type);
            if (name.isEmpty()) {
                return null;
            }
            Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("cbcmoreshells", name));
            // An unknown id resolves to air rather than null, so both are checked.
            if (block == null || block == Blocks.AIR) {
                return null;
            }
            return block.getName();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Ids inside the cbcmoreshells namespace. The empty string for every other type tells
     * barrelDisplayName there is no block.
     */
    private static String singleBarrelName(YuushyaCannonType type) {
        return switch (type) {
            case SINGLE_SLATE_ALLOY -> "slate_alloy_single_cannon_barrel";
            case SINGLE_BRASS -> "brass_single_cannon_barrel";
            case SINGLE_STEEL -> "steel_single_cannon_barrel";
            case LARGE_SINGLE_SLATE_ALLOY -> "large_slate_alloy_single_cannon_barrel";
            case LARGE_SINGLE_BRASS -> "large_brass_single_cannon_barrel";
            case LARGE_SINGLE_STEEL -> "large_steel_single_cannon_barrel";
            case MILITARY_SLATE_ALLOY -> "military_slate_alloy_single_cannon_barrel";
            case LARGE_MILITARY_SLATE_ALLOY -> "large_military_slate_alloy_single_cannon_barrel";
            default -> "";
        };
    }

    /** Build the destination state for a convert: the default state of {@code target}'s show block
     *  with every shared property of the source copied over; for cannon types the axis is set after
     *  the copy so it wins over the source one. Null for the single-barrel types or when the medium
     *  state is unavailable. */
    private static BlockState targetState(ServerLevel level, BlockPos pos, BlockState from,
                                          YuushyaCannonType current, YuushyaCannonType target) {
        // Read from the source state before anything changes. A NONE source has no stored axis, so
        // it is inferred from the neighbours.
        Direction.Axis axis = axisOf(level, pos, from, current);
        switch (target) {
            // No show block exists for these types, so null makes setCannonType a no-op.
            case SINGLE_SLATE_ALLOY, SINGLE_BRASS, SINGLE_STEEL, LARGE_SINGLE_SLATE_ALLOY,
                    LARGE_SINGLE_BRASS, LARGE_SINGLE_STEEL, MILITARY_SLATE_ALLOY,
                    LARGE_MILITARY_SLATE_ALLOY -> {
                return null;
            }
            case BIG -> {
                return copySharedProperties(from, SHOW_BIG_CANNON_BARREL.get().defaultBlockState())
                        .setValue(YuushyaShowBigCannonBarrelBlock.CANNON_AXIS, axis);
            }
            case MEDIUM -> {
                BlockState m = YuushyaMediumCannonCompat.defaultState();
                if (m == null) {
                    return null;
                }
                return YuushyaMediumCannonCompat.withAxis(copySharedProperties(from, m), axis);
            }
            default -> {
                return copySharedProperties(from, BlockRegistry.SHOW_BLOCK.get().defaultBlockState());
            }
        }
    }

    /** The cannon axis of the part at {@code pos}: the big barrel stores it in {@code CANNON_AXIS},
     *  the medium compat reads its own; otherwise inferred from a neighbouring cannon (or facing). */
    private static Direction.Axis axisOf(ServerLevel level, BlockPos pos, BlockState state, YuushyaCannonType type) {
        return switch (type) {
            case BIG -> state.getValue(YuushyaShowBigCannonBarrelBlock.CANNON_AXIS);
            case MEDIUM -> YuushyaMediumCannonCompat.axisOf(state);
            default -> inferCannonAxis(level, pos, state);
        };
    }

    /** Add {@code block} to {@code type}'s valid blocks through the accessor mixin; when the mixin
     *  is not applied the type is left unchanged and a message is logged. {@link Set#add} no-ops for
     *  a duplicate. */
    public static void addValidBlock(BlockEntityType<?> type, Block block) {
        // The existing valid blocks are copied, and the accessor replaces the whole set with the
        // copy.
        Set<Block> blocks = new HashSet<>(type.getValidBlocks());
        blocks.add(block);
        if (type instanceof BlockEntityTypeAccess a) {
            a.firecontrolcompat$setValidBlocks(blocks);
        } else {
            FireControlCompat.LOGGER.info("[firecontrolcompat] block entity type left as it is (accessor mixin not applied)");
        }
    }

    /**
     * Only the four horizontal directions are tried, in Direction.values() order: north, south,
     * west, east. The first match wins, so a Z-axis cannon neighbour beats an X-axis one. A big
     * cannon neighbour counts only if it faces along the line to this block and can connect on the
     * side facing it. The fallback needs HORIZONTAL_FACING on the state, since getValue throws
     * without it.
     */
    private static Direction.Axis inferCannonAxis(ServerLevel level, BlockPos pos, BlockState state) {
        for (Direction d : Direction.values()) {
            if (d.getAxis() == Direction.Axis.Y) {
                continue;
            }
            BlockState neighbor = level.getBlockState(pos.relative(d));
            if (neighbor.getBlock() instanceof BigCannonBlock bcb
                    && bcb.getFacing(neighbor).getAxis() == d.getAxis()
                    && bcb.canConnectToSide(neighbor, d.getOpposite())) {
                return d.getAxis();
            }
            if (YuushyaMediumCannonCompat.runsAlong(neighbor, d)) {
                return d.getAxis();
            }
        }
        return state.getValue(BlockStateProperties.HORIZONTAL_FACING).getAxis();
    }

    /**
     * Copy every property {@code src} and {@code dst} share (e.g. {@code waterlogged}) from {@code
     * src} into {@code dst}, so a converted part keeps its non-cannon properties.
     */
    private static BlockState copySharedProperties(BlockState src, BlockState dst) {
        BlockState out = dst;
        // Source properties missing from the destination are skipped, because setValue throws for
        // an absent property.
        for (Property<?> p : src.getProperties()) {
            if (out.hasProperty(p)) {
                out = copyProperty(src, out, p);
            }
        }
        return out;
    }

    /**
     * Binding T lets setValue type-check against a wildcard Property<?>.
     */
    private static <T extends Comparable<T>> BlockState copyProperty(BlockState src, BlockState dst, Property<T> p) {
        return dst.setValue(p, src.getValue(p));
    }
}
