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

/**
 * Ammo-loading maid: carries one round at a time from a crate or rack to the
 * launchers bound on her clipboard, feeding them in turn.
 */
public final class MaidAmmoLoader {
    /** Squared reach to a crate or rack. */
    private static final double STORE_REACH = 9.0;
    /** Squared reach to a launcher. */
    private static final double LAUNCHER_REACH = 12.25;
    /** Search radius for a crate around the launcher. */
    private static final double CRATE_SEARCH = 32.0;
    /** Search radius for a rack. */
    private static final double RACK_SEARCH = 16.0;
    /** Pause after a load; maids at favorability level 3 or more use the fast one. */
    private static final long INTERVAL_SLOW = 20L * 60L;
    /**
     * Both pauses are counted in the same ticks as gameTime: 20 * 60 = 1200 for the slow one, 20 *
     * 30 = 600 for the fast one.
     */
    private static final long INTERVAL_FAST = 20L * 30L;
    /** Wait after every launcher was full. */
    private static final long RETRY_PAUSE = 120L;
    /** Short pause before trying the next launcher after a full one. */
    private static final long SKIP_PAUSE = 20L;
    /** Nothing could be done; quiet this long before trying again. */
    private static final long REFUSAL_PAUSE = 200L;

    /**
     * State is keyed by maid UUID and stays in the map until release removes it.
     */
    private static final Map<UUID, State> STATES = new ConcurrentHashMap<>();

    private MaidAmmoLoader() {
    }

    static boolean isLoader(EntityMaid maid) {
        return maid != null && TaskAmmoLoader.UID.equals(maid.getTask().getUid());
    }

    /** One step of the loading duty. */
    static void tick(ServerLevel level, EntityMaid maid, long gameTime) {
        // Riding or sitting pauses the duty without touching her state, so she resumes where she
        // stopped.
        if (maid.isPassenger() || maid.isMaidInSittingPose())
            return;
        CompoundTag data = maid.getPersistentData();
        List<BlockPos> launchers = AmmoClipboardItem.boundLaunchers(data, level);
        if (launchers.isEmpty())
            return;
        // A new State starts with readyTick 0 and cursor 0, so a fresh maid acts at once on the
        // first launcher.
        State state = STATES.computeIfAbsent(maid.getUUID(), uuid -> new State());
        if (gameTime < state.readyTick)
            return;
        // The bound list can shrink between ticks, so a cursor past its end falls back to the
        // first launcher.
        if (state.launcherIndex < 0 || state.launcherIndex >= launchers.size())
            state.launcherIndex = 0;
        BlockPos launcher = launchers.get(state.launcherIndex);

        ItemStack held = maid.getMainHandItem();
        // The main hand decides the phase. An empty hand goes fetching; anything held is treated
        // as the round to load.
        if (held.isEmpty()) {
            carryOne(level, maid, state, data, launchers, launcher, gameTime);
        } else {
            loadOne(level, maid, state, held, launchers, launcher, gameTime);
        }
    }

    static void release(ServerLevel level, EntityMaid maid) {
        STATES.remove(maid.getUUID());
    }

    /** Empty-handed: head for a store and take exactly one round. */
    private static void carryOne(ServerLevel level, EntityMaid maid, State state, CompoundTag data,
                                 List<BlockPos> launchers, BlockPos launcher, long gameTime) {
        BlockPos store = storeFor(level, maid, data, launcher);
        if (store == null) {
            say(maid, "没有找到弹药箱");
            state.readyTick = gameTime + REFUSAL_PAUSE;
            return;
        }
        if (!near(level, maid, store, STORE_REACH)) {
            walkTo(level, maid, store);
            return;
        }
        ItemStack taken = take(level, store);
        if (taken.isEmpty()) {
            say(maid, "弹药箱里没有弹药");
            state.readyTick = gameTime + REFUSAL_PAUSE;
            return;
        }
        maid.setItemInHand(InteractionHand.MAIN_HAND, taken);
        // The store is remembered so putBack can return the round to where it came from. A fresh
        // round also starts a new pass over full launchers.
        state.store = store.immutable();
        state.fullChecks = 0;
        // Aim the round at the first launcher that will take it.
        state.launcherIndex = chooseLauncher(level, launchers, taken, state.launcherIndex);
        say(maid, "取弹：" + taken.getHoverName().getString());
    }

    /** Holding a round: put it in the current launcher. */
    private static void loadOne(ServerLevel level, EntityMaid maid, State state, ItemStack held,
                                List<BlockPos> launchers, BlockPos launcher, long gameTime) {
        if (!near(level, maid, launcher, LAUNCHER_REACH)) {
            walkTo(level, maid, launcher);
            return;
        }
        AmmoLoadingCompat.Result result = AmmoLoadingCompat.tryInsert(level, launcher, held);
        switch (result) {
            case SUCCESS -> {
                maid.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                // The message is built before advance, so which() names the launcher that was
                // actually served.
                say(maid, "装填完成：" + held.getHoverName().getString() + which(state, launchers));
                // Rest for the load interval, then move on to the next launcher.
                state.readyTick = gameTime + interval(maid);
                state.fullChecks = 0;
                advance(state, launchers.size());
            }
            case FULL -> {
                // Try the other launchers first; once every one was full,
                // put the round back.
                if (launchers.size() > 1 && state.fullChecks + 1 < launchers.size()) {
                    state.fullChecks++;
                    advance(state, launchers.size());
                    state.readyTick = gameTime + SKIP_PAUSE;
                } else {
                    putBack(level, maid, state, held);
                    say(maid, "发射器已满");
                    state.fullChecks = 0;
                    state.readyTick = gameTime + RETRY_PAUSE;
                }
            }
            // The cursor is not advanced here, so the same launcher is retried after the pause.
            case WRONG_TYPE -> {
                putBack(level, maid, state, held);
                say(maid, "弹药不对，打你一下");
                punch(maid);
                state.fullChecks = 0;
                state.readyTick = gameTime + REFUSAL_PAUSE;
            }
            case UNSUPPORTED -> {
                putBack(level, maid, state, held);
                say(maid, "这里没法装填");
                state.fullChecks = 0;
                // Unlike the default branch, an unsupported launcher is stepped past so the ring
                // moves on.
                advance(state, launchers.size());
                state.readyTick = gameTime + REFUSAL_PAUSE;
            }
            default -> {
                putBack(level, maid, state, held);
                say(maid, "这里没法装填");
                state.fullChecks = 0;
                state.readyTick = gameTime + REFUSAL_PAUSE;
            }
        }
    }

    /** Next launcher in the ring. */
    private static void advance(State state, int count) {
        // This guard keeps the modulo from dividing by zero.
        if (count <= 0)
            return;
        state.launcherIndex = (state.launcherIndex + 1) % count;
    }

    /** First launcher from the cursor that takes this round, else the cursor. */
    private static int chooseLauncher(ServerLevel level, List<BlockPos> launchers, ItemStack held, int start) {
        if (launchers.size() <= 1)
            return 0;
        for (int offset = 0; offset < launchers.size(); offset++) {
            // floorMod keeps the index in range even when start is negative or past the end.
            int index = Math.floorMod(start + offset, launchers.size());
            if (AmmoLoadingCompat.canAccept(level, launchers.get(index), held)
                    == AmmoLoadingCompat.Result.SUCCESS)
                return index;
        }
        // When no launcher accepts the round, it still goes to the cursor, and loadOne's result
        // handling deals with the refusal there.
        return Math.floorMod(start, launchers.size());
    }

    /** Display suffix naming which of several launchers was served. */
    private static String which(State state, List<BlockPos> launchers) {
        // The display is 1-based: cursor 1 of 3 launchers shows as 第 2/3.
        return launchers.size() > 1 ? "（第 " + (state.launcherIndex + 1) + "/"
                + launchers.size() + " 具）" : "";
    }

    /** The bound crate while it is still usable, else the nearest crate or rack. */
    private static BlockPos storeFor(ServerLevel level, EntityMaid maid, CompoundTag data, BlockPos launcher) {
        BlockPos bound = AmmoClipboardItem.boundCrate(data, level);
        // The bound position is used only while it still holds a crate or a rack.
        if (bound != null && usable(level, bound))
            return bound;
        Vec3 launcherVec = Vec3.atCenterOf(launcher);
        Vec3 worldPos = SubLevelPositions.worldPosition(level, launcherVec);
        // A launcher whose world position differs from its own position by more than one block
        // (squared distance > 1.0) is treated as sitting on a sub-level.
        boolean shipyard = worldPos.distanceToSqr(launcherVec) > 1.0;
        // Search around the launcher first, then around its world position
        // when the launcher sits on a sub-level.
        BlockPos crate = nearestCrate(level, launcherVec, CRATE_SEARCH);
        if (crate == null && shipyard)
            crate = nearestCrate(level, worldPos, CRATE_SEARCH);
        if (crate != null)
            return crate;
        // No crate: fall back to an ammo rack, searched the same way.
        BlockPos rack = AmmoRackCompat.findNearest(level, launcherVec, RACK_SEARCH);
        if (rack == null && shipyard)
            rack = AmmoRackCompat.findNearest(level, worldPos, RACK_SEARCH);
        return rack;
    }

    private static boolean usable(ServerLevel level, BlockPos pos) {
        return SubLevelPositions.blockEntity(level, pos) instanceof AmmoCrateBlockEntity
                || AmmoRackCompat.isRack(level, pos);
    }

    private static ItemStack take(ServerLevel level, BlockPos store) {
        if (SubLevelPositions.blockEntity(level, store) instanceof AmmoCrateBlockEntity crate)
            return crate.extractOne();
        return AmmoRackCompat.take(level, store);
    }

    /** Hand a carried round back to whatever will hold it. */
    private static void putBack(ServerLevel level, EntityMaid maid, State state, ItemStack held) {
        // If nothing takes the round, it stays in her hand, and the next tick goes through loadOne
        // again.
        BlockPos store = state.store;
        if (store != null) {
            if (SubLevelPositions.blockEntity(level, store) instanceof AmmoCrateBlockEntity crate
                    && crate.insert(held) > 0) {
                maid.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                return;
            }
            if (AmmoRackCompat.store(level, store, held)) {
                maid.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                return;
            }
        }
        // The original store is gone or full: any rack in reach will take it.
        BlockPos rack = AmmoRackCompat.findNearest(level, maid.position(), RACK_SEARCH);
        if (rack != null && AmmoRackCompat.store(level, rack, held))
            maid.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    /** Nearest loaded crate within {@code range} of {@code centre}, by a block scan. */
    private static BlockPos nearestCrate(ServerLevel level, Vec3 centre, double range) {
        BlockPos base = BlockPos.containing(centre);
        // The scan walks a cube of side 2r + 1. For r = 32 that is 65³ = 274,625 positions per
        // call.
        int r = (int) Math.ceil(range);
        BlockPos best = null;
        // bestDist starts at range², so crates in the cube's corners beyond the sphere never win.
        double bestDist = range * range;
        for (BlockPos pos : BlockPos.betweenClosed(base.offset(-r, -r, -r), base.offset(r, r, r))) {
            // Only loaded positions are read.
            if (!level.isLoaded(pos))
                continue;
            if (level.getBlockEntity(pos) instanceof AmmoCrateBlockEntity) {
                double dist = Vec3.atCenterOf(pos).distanceToSqr(centre);
                // Because the test uses <=, a tie goes to the position scanned later.
                if (dist <= bestDist) {
                    bestDist = dist;
                    best = pos.immutable();
                }
            }
        }
        return best;
    }

    private static long interval(EntityMaid maid) {
        // Favorability level 3 or more halves the pause, from 1200 ticks to 600.
        return maid.getFavorabilityManager().getLevel() >= 3 ? INTERVAL_FAST : INTERVAL_SLOW;
    }

    private static void walkTo(ServerLevel level, EntityMaid maid, BlockPos pos) {
        Vec3 target = targetFor(level, maid, pos);
        maid.getNavigation().moveTo(target.x, target.y, target.z, 1.0);
        maid.getLookControl().setLookAt(target.x, target.y, target.z);
    }

    /** Squared-distance check against the point the maid walks to for {@code pos}. */
    private static boolean near(ServerLevel level, EntityMaid maid, BlockPos pos, double reach) {
        // This measures against the same point walkTo steers to, so reach and path agree in plot
        // space and world space alike.
        return maid.position().distanceToSqr(targetFor(level, maid, pos)) <= reach;
    }

    private static Vec3 targetFor(ServerLevel level, EntityMaid maid, BlockPos pos) {
        // A maid in plot space targets the plot-space centre. Otherwise she targets the block's
        // world centre.
        return SubLevelPositions.inPlotSpace(level, maid.position())
                ? Vec3.atCenterOf(pos) : SubLevelPositions.worldCenter(level, pos);
    }

    /** Swing, and lightly hurt the owner when close and not in creative or spectator. */
    private static void punch(EntityMaid maid) {
        maid.setSwingingArms(true);
        // 16.0 is four blocks squared. The hit deals one point of damage.
        if (maid.getOwner() instanceof Player owner && owner.distanceToSqr(maid) <= 16.0
                && !owner.isCreative() && !owner.isSpectator()) {
            owner.hurt(maid.damageSources().mobAttack(maid), 1.0f);
        }
    }

    private static void say(EntityMaid maid, String text) {
        FireControlCompat.LOGGER.debug("[firecontrolcompat] ammo maid {}: {}", maid.getUUID(), text);
        // 400.0 is twenty blocks squared. The message goes to the action bar, not to chat.
        if (maid.getOwner() instanceof Player owner && owner.distanceToSqr(maid) <= 400.0) {
            owner.displayClientMessage(Component.literal("女仆：" + text), true);
        }
    }

    private static final class State {
        private BlockPos store;
        private long readyTick;
        /** Ring cursor: the launcher the current round is bound for. */
        private int launcherIndex;
        /** Full launchers skipped in a row without serving one. */
        private int fullChecks;
    }
}
