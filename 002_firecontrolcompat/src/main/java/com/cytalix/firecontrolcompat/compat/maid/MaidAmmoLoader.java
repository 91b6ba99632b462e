/*
 * Runs a per-maid loop on each server tick: a maid with an empty main hand walks to an ammo store
 * and takes one round, and a maid holding something walks to the current launcher and tries to
 * insert it. The store is the bound crate or rack if it is still usable, else the nearest crate,
 * else the nearest rack. Each maid's progress lives in STATES, keyed by UUID. It holds the store
 * used last, a tick before which the maid does nothing, an index into the bound launcher list and
 * a count of full launchers skipped. Each insert outcome sets a pause, may return the round to its
 * store and may rotate to another launcher. release is the only code here that removes an entry.
 */
package com.cytalix.firecontrolcompat.compat.maid;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.cytalix.firecontrolcompat.AmmoClipboardItem;
import com.cytalix.firecontrolcompat.AmmoLoadingCompat;
import com.cytalix.firecontrolcompat.AmmoRackCompat;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.SubLevelPositions;
import com.cytalix.firecontrolcompat.crate.AmmoCrateBlockEntity;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Drives maids running the ammo loader task: fetch one round, carry it, load it. */
public final class MaidAmmoLoader {

    /**
     * Reaches are squared so they compare directly with distanceToSqr; STORE_REACH is 9.0, meaning
     * within 3 blocks.
     */
    private static final double STORE_REACH = 3.0D * 3.0D;
    private static final double LAUNCHER_REACH = 3.5D * 3.5D;
    /**
     * Search radii in blocks: crates are found by a cube scan in nearestCrate, racks by
     * AmmoRackCompat.
     */
    private static final double CRATE_SEARCH = 32.0D;
    private static final double RACK_SEARCH = 16.0D;
    /**
     * Pauses in game ticks, added to gameTime to form readyTick; the two intervals follow a
     * successful load, the others delay a retry after a skip, a full set or a refusal.
     */
    private static final long INTERVAL_SLOW = 1200L;
    private static final long INTERVAL_FAST = 600L;
    private static final long RETRY_PAUSE = 120L;
    private static final long SKIP_PAUSE = 20L;
    private static final long REFUSAL_PAUSE = 200L;

    /**
     * Entries are created lazily in tick and stay until release removes them.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private MaidAmmoLoader() {}

    /**
     * Compares the current task's UID with the ammo loader task's; a null maid gives false.
     */
    static boolean isLoader(EntityMaid maid) {
        return maid != null && TaskAmmoLoader.UID.equals(maid.getTask().getUid());
    }

    static void tick(ServerLevel level, EntityMaid maid, long gameTime) {
        // Riding or sitting maids keep their state untouched and simply skip the tick.
        if (maid.isPassenger() || maid.isMaidInSittingPose()) {
            return;
        }

        CompoundTag data = maid.getPersistentData();
        List<BlockPos> launchers = AmmoClipboardItem.boundLaunchers(data, level);
        if (launchers.isEmpty()) {
            return;
        }

        // A new State starts with readyTick 0 and index 0, so the first eligible tick acts at
        // once.
        State state = STATES.computeIfAbsent(maid.getUUID(), id -> new State());
        if (gameTime < state.readyTick) {
            return;
        }
        // The bound list can shrink between ticks, so a stale index resets to 0 instead of
        // throwing.
        if (state.launcherIndex < 0 || state.launcherIndex >= launchers.size()) {
            state.launcherIndex = 0;
        }

        BlockPos launcher = launchers.get(state.launcherIndex);
        ItemStack held = maid.getMainHandItem();
        // Anything in the main hand, ammo or not, sends the maid to loadOne.
        if (held.isEmpty()) {
            carryOne(level, maid, state, data, launchers, launcher, gameTime);
        } else {
            loadOne(level, maid, state, held, launchers, launcher, gameTime);
        }
    }

    static void release(ServerLevel level, EntityMaid maid) {
        STATES.remove(maid.getUUID());
    }

    /**
     * Each call either walks toward the store or, once within reach, moves one round into the main
     * hand. The store is recorded so putBack can return the round there later.
     */
    private static void carryOne(
            ServerLevel level,
            EntityMaid maid,
            State state,
            CompoundTag data,
            List<BlockPos> launchers,
            BlockPos launcher,
            long gameTime
    ) {
        BlockPos store = storeFor(level, maid, data, launcher);
        if (store == null) {
            say(maid, "没有找到弹药箱");
            // Refusals wait REFUSAL_PAUSE (200 ticks) before the next attempt rather than
            // repeating the message every tick.
            state.readyTick = gameTime + REFUSAL_PAUSE;
            return;
        }
        if (!near(level, maid, store, STORE_REACH)) {
            // No readyTick is set while walking, so the next tick re-checks distance and re-issues
            // navigation.
            walkTo(level, maid, store);
            return;
        }

        ItemStack stack = take(level, store);
        if (stack.isEmpty()) {
            say(maid, "弹药箱里没有弹药");
            state.readyTick = gameTime + REFUSAL_PAUSE;
            return;
        }

        maid.setItemInHand(InteractionHand.MAIN_HAND, stack);
        state.store = store.immutable();
        // A fresh round starts a fresh count of full launchers skipped.
        state.fullChecks = 0;
        // Aims the round at the first launcher, from the current one onward, that reports it would
        // accept it.
        state.launcherIndex = chooseLauncher(level, launchers, stack, state.launcherIndex);
        say(maid, "取弹：" + stack.getHoverName().getString());
    }

    /**
     * Walks to the launcher until within 3.5 blocks, then inserts the held round and reacts to the
     * result; on every path except a FULL skip the maid either empties her hand or keeps a round
     * that could not be put back.
     */
    private static void loadOne(
            ServerLevel level,
            EntityMaid maid,
            State state,
            ItemStack stack,
            List<BlockPos> launchers,
            BlockPos launcher,
            long gameTime
    ) {
        if (!near(level, maid, launcher, LAUNCHER_REACH)) {
            walkTo(level, maid, launcher);
            return;
        }

        AmmoLoadingCompat.Result result = AmmoLoadingCompat.tryInsert(level, launcher, stack);
        switch (result) {
            case SUCCESS -> {
                maid.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                say(maid, "装填完成：" + stack.getHoverName().getString() + which(state, launchers));
                state.readyTick = gameTime + interval(maid);
                state.fullChecks = 0;
                advance(state, launchers.size());
            }
            case FULL -> {
                // With several launchers a full one is skipped after SKIP_PAUSE while still
                // holding the round. With 3 launchers, fullChecks goes 0→1 and 1→2; at 2, 2+1<3 is
                // false, so the round goes back and the maid waits RETRY_PAUSE. At most size−1
                // skips happen per round.
                if (launchers.size() > 1 && state.fullChecks + 1 < launchers.size()) {
                    state.fullChecks++;
                    advance(state, launchers.size());
                    state.readyTick = gameTime + SKIP_PAUSE;
                } else {
                    putBack(level, maid, state, stack);
                    say(maid, "发射器已满");
                    state.fullChecks = 0;
                    state.readyTick = gameTime + RETRY_PAUSE;
                }
            }
            // The index is not advanced, so the same launcher is tried again after the pause.
            case WRONG_TYPE -> {
                putBack(level, maid, state, stack);
                say(maid, "弹药不对，打你一下");
                punch(maid);
                state.fullChecks = 0;
                state.readyTick = gameTime + REFUSAL_PAUSE;
            }
            // Unlike other refusals, this advances so the next round targets another launcher.
            case UNSUPPORTED -> {
                putBack(level, maid, state, stack);
                say(maid, "这里没法装填");
                state.fullChecks = 0;
                advance(state, launchers.size());
                state.readyTick = gameTime + REFUSAL_PAUSE;
            }
            default -> {
                putBack(level, maid, state, stack);
                say(maid, "这里没法装填");
                state.fullChecks = 0;
                state.readyTick = gameTime + REFUSAL_PAUSE;
            }
        }
    }

    /**
     * Wraps around: index 2 of 3 becomes 0. The size guard avoids a modulo by zero.
     */
    private static void advance(State state, int size) {
        if (size <= 0) {
            return;
        }
        state.launcherIndex = (state.launcherIndex + 1) % size;
    }

    /**
     * Checks every launcher once, starting at current and wrapping with floorMod; with current 1
     * and size 3 it tries 1, 2, 0. If none accepts, it keeps the current index.
     */
    private static int chooseLauncher(ServerLevel level, List<BlockPos> launchers, ItemStack stack, int current) {
        if (launchers.size() <= 1) {
            return 0;
        }
        for (int i = 0; i < launchers.size(); i++) {
            int index = Math.floorMod(current + i, launchers.size());
            if (AmmoLoadingCompat.canAccept(level, launchers.get(index), stack) == AmmoLoadingCompat.Result.SUCCESS) {
                return index;
            }
        }
        return Math.floorMod(current, launchers.size());
    }

    private static String which(State state, List<BlockPos> launchers) {
        // One-based position suffix, only with several launchers: index 0 of 3 shows 1/3.
        return launchers.size() > 1 ? "（第 " + (state.launcherIndex + 1) + "/" + launchers.size() + " 具）" : "";
    }

    private static BlockPos storeFor(ServerLevel level, EntityMaid maid, CompoundTag data, BlockPos launcher) {
        BlockPos bound = AmmoClipboardItem.boundCrate(data, level);
        if (bound != null && usable(level, bound)) {
            return bound;
        }

        Vec3 staged = Vec3.atCenterOf(launcher);
        Vec3 real = SubLevelPositions.worldPosition(level, staged);
        // A launcher inside a sub-level has staged coordinates more than one block away from its
        // world position. In that case each search is repeated around the world position when the
        // staged one finds nothing.
        boolean shipyard = real.distanceToSqr(staged) > 1.0D;
        BlockPos crate = nearestCrate(level, staged, CRATE_SEARCH);
        if (crate == null && shipyard) {
            crate = nearestCrate(level, real, CRATE_SEARCH);
        }
        if (crate != null) {
            return crate;
        }
        BlockPos rack = AmmoRackCompat.findNearest(level, staged, RACK_SEARCH);
        if (rack == null && shipyard) {
            rack = AmmoRackCompat.findNearest(level, real, RACK_SEARCH);
        }
        return rack;
    }

    private static boolean usable(ServerLevel level, BlockPos pos) {
        // A bound position counts as usable only while it still holds an ammo crate block entity
        // or a rack.
        return SubLevelPositions.blockEntity(level, pos) instanceof AmmoCrateBlockEntity
                || AmmoRackCompat.isRack(level, pos);
    }

    private static ItemStack take(ServerLevel level, BlockPos pos) {
        // Crates hand out one round via extractOne; any other position is treated as a rack.
        if (SubLevelPositions.blockEntity(level, pos) instanceof AmmoCrateBlockEntity crate) {
            return crate.extractOne();
        }
        return AmmoRackCompat.take(level, pos);
    }

    /**
     * Tries the recorded store as a crate, then as a rack, then the nearest rack within 16 blocks
     * of the maid. If all fail the maid keeps the round, so the next tick runs loadOne again.
     */
    private static void putBack(ServerLevel level, EntityMaid maid, State state, ItemStack stack) {
        BlockPos store = state.store;
        if (store != null && SubLevelPositions.blockEntity(level, store) instanceof AmmoCrateBlockEntity crate) {
            if (crate.insert(stack) > 0) {
                maid.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                return;
            }
        }
        if (store != null && AmmoRackCompat.store(level, store, stack)) {
            maid.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            return;
        }
        BlockPos rack = AmmoRackCompat.findNearest(level, maid.position(), RACK_SEARCH);
        if (rack != null && AmmoRackCompat.store(level, rack, stack)) {
            maid.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    /**
     * Scans a cube of (2·ceil(radius)+1)³ loaded positions, 65³ for radius 32, keeping the crate
     * whose center is closest to center. The squared radius bound drops cube corners outside the
     * sphere, and since ties use <=, the later scanned position wins.
     */
    private static BlockPos nearestCrate(ServerLevel level, Vec3 center, double radius) {
        BlockPos origin = BlockPos.containing(center);
        int range = (int) Math.ceil(radius);
        BlockPos best = null;
        double bestDistance = radius * radius;
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-range, -range, -range), origin.offset(range, range, range))) {
            if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof AmmoCrateBlockEntity)) {
                continue;
            }
            double distance = Vec3.atCenterOf(pos).distanceToSqr(center);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = pos.immutable();
            }
        }
        return best;
    }

    private static long interval(EntityMaid maid) {
        // Favorability level 3 or higher halves the wait after each load: 600 instead of 1200
        // ticks.
        return maid.getFavorabilityManager().getLevel() >= 3 ? INTERVAL_FAST : INTERVAL_SLOW;
    }

    private static void walkTo(ServerLevel level, EntityMaid maid, BlockPos target) {
        Vec3 point = targetFor(level, maid, target);
        maid.getNavigation().moveTo(point.x, point.y, point.z, 1.0D);
        maid.getLookControl().setLookAt(point.x, point.y, point.z);
    }

    /**
     * Squared distance from the maid to the target point from targetFor, compared with an already
     * squared reach.
     */
    private static boolean near(ServerLevel level, EntityMaid maid, BlockPos target, double reach) {
        return maid.position().distanceToSqr(targetFor(level, maid, target)) <= reach;
    }

    /**
     * Picks the coordinate space the maid is in: the block's raw center when she is in plot space,
     * otherwise its world-space center. This keeps distance checks and navigation consistent with
     * her own position.
     */
    private static Vec3 targetFor(ServerLevel level, EntityMaid maid, BlockPos target) {
        return SubLevelPositions.inPlotSpace(level, maid.position())
                ? Vec3.atCenterOf(target)
                : SubLevelPositions.worldCenter(level, target);
    }

    private static void punch(EntityMaid maid) {
        // The swing always plays; damage of 1.0 applies only to an owner within 4 blocks (16
        // squared) who is neither in creative nor spectating.
        maid.setSwingingArms(true);
        if (maid.getOwner() instanceof Player player && player.distanceToSqr(maid) <= 16.0D
                && !player.isCreative() && !player.isSpectator()) {
            player.hurt(maid.damageSources().mobAttack(maid), 1.0F);
        }
    }

    /**
     * Always logs at debug level; the owner sees the text on the action bar only within 20 blocks
     * (400 squared).
     */
    private static void say(EntityMaid maid, String message) {
        FireControlCompat.LOGGER.debug("[firecontrolcompat] ammo maid {}: {}", maid.getUUID(), message);
        if (maid.getOwner() instanceof Player player && player.distanceToSqr(maid) <= 400.0D) {
            player.displayClientMessage(Component.literal("女仆：" + message), true);
        }
    }

    /**
     * Mutable per-maid progress, read and written only through tick and the methods it calls.
     */
    private static final class State {
        private BlockPos store;
        private long readyTick;
        private int launcherIndex;
        private int fullChecks;
    }
}
