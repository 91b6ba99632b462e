package com.cytalix.firecontrolcompat;

import com.verr1.taov.weapons.content.launcher.AbstractSingleSlotLauncherBlockEntity;

import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * Classify a missile and load it into a launcher regardless of which addon
 * registered either side of the exchange.
 *
 * <p>The mod/block-id heuristic below is intentional: the ammo has no shared
 * interface across the integrated mods.
 *
 * <p>Insertion tries, in order: the TaoV launcher API directly when that mod
 * is loaded, then a faked right-click on the launcher.
 */
public final class AmmoLoadingCompat {
    public enum Result { SUCCESS, FULL, WRONG_TYPE, UNSUPPORTED }

    /**
     * Launchers store their ammunition under any of these keys. Absent keys read as 0.0, so
     * summing all of them is harmless.
     */
    private static final String[] COUNTER_KEYS = {
        "missileammo", "missile1ammo", "missile2ammo", "missile3ammo", "missile4ammo",
        "loadmissile", "loadmissile2", "loadmissile3", "loadmissile4", "AAmissile", "ammo"
    };

    /** Mianbao missiles whose id does not say "missile" but which must load. */
    private static final Set<String> EXTRA_MIANBAO_MISSILES = Set.of("aim_120", "mica_em");

    /** Substrings that make a mianbao "missile" id a launcher or missile system instead. */
    private static final String[] NOT_A_LAUNCHER = {
        "launcher", "turret", "rack", "system", "director", "pod", "deployer", "displayer"
    };

    private AmmoLoadingCompat() {}

    public static boolean isMissileAmmo(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        // FCC's own missile item always counts as ammo.
        if (stack.getItem() instanceof FireControlMissileItem) {
            return true;
        }
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        if (key == null) return false;
        String ns = key.getNamespace();
        String path = key.getPath();
        if ("taov_weapons".equals(ns)) {
            // Only ids ending in _missile are ammo.
            return path.endsWith("_missile");
        }
        if (!"mianbaos_modernwarfare".equals(ns)) return false;
        // Listed ids are accepted before the "missile" substring test, which they would fail.
        if (EXTRA_MIANBAO_MISSILES.contains(path)) return true;
        String lower = path.toLowerCase(Locale.ROOT);
        if (!lower.contains("missile")) return false;
        // This is plain substring matching. For example, an id like "missile_pod" is rejected.
        for (String word : NOT_A_LAUNCHER) {
            if (lower.contains(word)) return false;
        }
        return true;
    }

    /** True for a registered block whose id looks like a missile launcher. */
    public static boolean isLauncher(Level level, BlockPos pos) {
        if (level == null || pos == null) return false;
        BlockState state = SubLevelPositions.blockState(level, pos);
        if (state == null) return false;
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (key == null) return false;
        String path = key.getPath().toLowerCase(Locale.ROOT);
        // Any block whose path contains one of these substrings qualifies. A block entity is not
        // required here.
        return path.contains("launcher")
            || path.contains("rack")
            || path.contains("tanshe")
            || path.contains("silo")
            || path.contains("tube");
    }

    /** The launcher's own ammunition count, or 0 when there is no block entity. */
    public static int ammoCount(Level level, BlockPos pos) {
        BlockEntity be = SubLevelPositions.blockEntity(level, pos);
        if (be == null) return 0;
        if (FireControlCompat.isModLoaded("taov_weapons")) {
            // Null means the block entity is not a TaoV launcher, so the count falls back to the
            // summed counters.
            Integer direct = TaovAccess.count(be);
            if (direct != null) return direct;
        }
        double count = 0.0;
        for (String key : COUNTER_KEYS) count += be.getPersistentData().getDouble(key);
        // Example: counters of 1.5 and 2.0 sum to 3.5, which floors to 3.
        return (int) Math.floor(count);
    }

    /** Insert one unit; the caller has already chosen a launcher. */
    public static Result tryInsert(Level level, BlockPos pos, ItemStack stack) {
        // Loading happens only on the server, so the client side always answers UNSUPPORTED.
        if (stack == null || stack.isEmpty() || level == null || pos == null || level.isClientSide()) {
            return Result.UNSUPPORTED;
        }
        if (FireControlCompat.isModLoaded("taov_weapons")) {
            Result direct = TaovAccess.insert(level, pos, stack);
            // Null means the block is not a TaoV launcher, so the faked click is tried instead.
            if (direct != null) return direct;
        }
        // Mianbao: simulate a right-click with the ammo in hand. Their
        // launchers load from useItemOn, so an interaction is a native load.
        return insertMianbao(level, pos, stack);
    }

    /**
     * Whether the launcher at {@code pos} would accept {@code stack}. Full
     * launchers and foreign materials are distinguished so the caller can
     * tell the player why nothing loaded.
     */
    public static Result canAccept(Level level, BlockPos pos, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return Result.WRONG_TYPE;
        if (level == null || pos == null || SubLevelPositions.blockEntity(level, pos) == null) {
            return Result.UNSUPPORTED;
        }
        if (FireControlCompat.isModLoaded("taov_weapons")) {
            Result direct = TaovAccess.canAccept(level, pos, stack);
            if (direct != null) return direct;
        }
        if (!isLauncher(level, pos)) return Result.UNSUPPORTED;
        // A launcher is reported FULL once its count reaches the guessed capacity. For example, a
        // rack already holding 1 is FULL.
        return ammoCount(level, pos) >= capacityGuess(level, pos) ? Result.FULL : Result.SUCCESS;
    }

    /**
     * Launchers expose no magazine size, so the capacity is guessed from the
     * block id.
     */
    public static int capacityGuess(Level level, BlockPos pos) {
        BlockState state = SubLevelPositions.blockState(level, pos);
        ResourceLocation key = state == null ? null : BuiltInRegistries.BLOCK.getKey(state.getBlock());
        String path = key == null ? "" : key.getPath().toLowerCase(Locale.ROOT);
        // Order matters: "rack" is tested first, so any path containing it gets 1. Unmatched paths
        // default to 4.
        if (path.contains("rack")) return 1;
        if (path.contains("groundmissilelauncher")) return 4;
        if (path.contains("catapult")) return 1;
        return 4;
    }

    private static Result insertMianbao(Level level, BlockPos pos, ItemStack stack) {
        BlockEntity be = SubLevelPositions.blockEntity(level, pos);
        BlockState state = SubLevelPositions.blockState(level, pos);
        if (be == null || state == null || state.isAir()) return Result.UNSUPPORTED;

        // Prefer the block entity's own level, and use the level resolved for the position only
        // when it has none. The click goes to that level.
        Level beLevel = be.getLevel() != null ? be.getLevel() : SubLevelPositions.level(level, pos);
        // A FakePlayer can only be created for a server level.
        if (!(beLevel instanceof ServerLevel serverLevel)) return Result.UNSUPPORTED;

        // Put a single unit in the main hand of a fake player, click the launcher
        // with it, then check whether the launcher took it.
        FakePlayer loader = loaderFor(serverLevel);
        double before = counters(be);
        // The fake player instance is shared per level. Clearing it first keeps leftovers from
        // earlier uses from passing the empty-hands test below.
        loader.getInventory().clearContent();
        // Only copies are handed out, so the caller's stack is never shrunk here. The caller has
        // to consume the unit itself on SUCCESS.
        ItemStack one = stack.copyWithCount(1);
        loader.setItemInHand(InteractionHand.MAIN_HAND, one.copy());
        loader.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        try {
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
            try {
                // The click passes the stack held in the main hand, so acceptance is judged by what
                // that hand still holds.
                loader.gameMode.useItemOn(loader, beLevel, loader.getMainHandItem(), InteractionHand.MAIN_HAND, hit);
            } catch (Throwable t) {
                // A launcher that refuses a synthetic click just declined the load.
                FireControlCompat.LOGGER.debug("[firecontrolcompat] launcher refused a reload click at {}", pos, t);
            }
            // The load counts if the launcher's counters rose or it took the
            // item from the hand.
            boolean accepted = counters(be) > before
                || (loader.getMainHandItem().isEmpty() && loader.getOffhandItem().isEmpty());
            if (accepted) return Result.SUCCESS;
            // Nothing was taken: the launcher is full or does not take this ammo.
            return ammoCount(serverLevel, pos) >= capacityGuess(serverLevel, pos)
                ? Result.FULL : Result.WRONG_TYPE;
        } finally {
            // This runs on every exit path, so the shared fake player never keeps ammo after a
            // load attempt.
            loader.getInventory().clearContent();
        }
    }

    private static FakePlayer loaderFor(ServerLevel level) {
        return FakePlayerFactory.getMinecraft(level);
    }

    /**
     * The sum is not floored, so even a fractional rise counts as accepted.
     */
    private static double counters(BlockEntity be) {
        double total = 0.0;
        for (String key : COUNTER_KEYS) total += be.getPersistentData().getDouble(key);
        return total;
    }

    /** One-line action-bar response for a load attempt. */
    public static void notify(Player player, Result result, ItemStack stack) {
        if (player == null) return;
        String name = stack != null && !stack.isEmpty() ? stack.getHoverName().getString() : "\u5f39\u836f";
        MutableComponent text = switch (result) {
            case SUCCESS -> Component.literal("\u5df2\u88c5\u586b " + name);
            case FULL -> Component.literal("\u53d1\u5c04\u5668\u5df2\u6ee1\uff0c\u6682\u65f6\u65e0\u6cd5\u88c5\u586b");
            case WRONG_TYPE -> Component.literal("\u53d1\u5c04\u5668\u4e0d\u63a5\u53d7 " + name);
            case UNSUPPORTED -> Component.literal("\u8be5\u65b9\u5757\u4e0d\u662f\u53ef\u4ee5\u88c5\u586b\u7684\u53d1\u5c04\u5668");
        };
        player.displayClientMessage(text, true);
    }

    /**
     * Direct TaoV access, kept in its own class so its types are only touched
     * once the mod is known to be loaded.
     */
    private static final class TaovAccess {
        static Result insert(Level level, BlockPos pos, ItemStack stack) {
            if (!(SubLevelPositions.blockEntity(level, pos) instanceof AbstractSingleSlotLauncherBlockEntity launcher)) {
                return null;
            }
            if (!launcher.canAcceptOuterStack(stack)) return Result.WRONG_TYPE;
            // The launcher takes one unit for real (simulate is false). A non-empty remainder
            // means it had no room.
            ItemStack rejected = launcher.insertOuterStack(stack.copyWithCount(1), false);
            return rejected.isEmpty() ? Result.SUCCESS : Result.FULL;
        }

        static Result canAccept(Level level, BlockPos pos, ItemStack stack) {
            if (!(SubLevelPositions.blockEntity(level, pos) instanceof AbstractSingleSlotLauncherBlockEntity launcher)) {
                return null;
            }
            // This path never reports FULL; only the type is checked.
            return launcher.canAcceptOuterStack(stack) ? Result.SUCCESS : Result.WRONG_TYPE;
        }

        static Integer count(BlockEntity be) {
            if (!(be instanceof AbstractSingleSlotLauncherBlockEntity launcher)) return null;
            return launcher.remainingAmmo();
        }
    }
}
