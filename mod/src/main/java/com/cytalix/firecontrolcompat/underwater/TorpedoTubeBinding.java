/*
 * Pairs a torpedo tube with a stabilizer controller through two wrench clicks and lets other code
 * look the pairing up. handle keeps a pending selection per player UUID in a static map shared by
 * all levels. On the second click it writes the controller's packed position into the tube's
 * persistent data, and controller, isBound and boundTube read that position back. Tubes are
 * recognised purely by class name.
 */
package com.cytalix.firecontrolcompat.underwater;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.SubLevelPositions;
import com.simibubi.create.AllItems;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * 鱼雷发射管与稳定控制器的绑定：玩家先用扳手点控制器、再点发射管，即把发射管接到该控制器上；
 * 潜行时用扳手点发射管则解除绑定。绑定存在发射管方块实体的持久数据里，包括控制器位置与
 * 所在子级的 UUID。所有状态改动与提示都在服务端进行。
 */
public final class TorpedoTubeBinding {

    private static final String CONTROLLER_POS = "FCTubeController";
    private static final String CONTROLLER_SUB = "FCTubeControllerSub";
    /** 两个发射管 mod 的类名前缀。 */
    private static final String CBCMS = "com.cainiao1053.cbcmoreshells.";
    private static final String MIANBAO = "net.mcreator.myfirstmod.";

    /** 待绑定超时（游戏刻），超时作废。 */
    private static final long TIMEOUT_TICKS = 1200L;

    /**
     * A new controller click replaces the entry and any tube click removes it; an expired entry
     * stays until that player next clicks a tube.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private record Pending(BlockPos pos, UUID subLevel, long expiresAt) {}

    private TorpedoTubeBinding() {
    }

    /**
     * Returns true only when a wrench click on a tube was handled and cancelled; controller clicks
     * and all other cases return false. The wrench check runs before the side check, so cancelling
     * happens only on the server.
     */
    public static boolean handle(final PlayerInteractEvent.RightClickBlock event) {
        final Level level = event.getLevel();
        final Player player = event.getEntity();
        if (level == null || player == null) return false;
        if (!AllItems.WRENCH.isIn(event.getItemStack())) return false;

        if (level.isClientSide || !(player instanceof ServerPlayer sp)) return false;

        final BlockEntity be = SubLevelPositions.blockEntity(level, event.getPos());
        if (be instanceof StabilizerControllerBlockEntity) {
            UUID sub = null;
            try { sub = ControllerTracker.controllerSubLevelId((StabilizerControllerBlockEntity) be); } catch (Throwable ignored) {}
            // A later controller click overwrites an earlier one. For example, a click at game
            // time 5000 expires at 6200.
            PENDING.put(player.getUUID(),
                    new Pending(be.getBlockPos().immutable(), sub, level.getGameTime() + TIMEOUT_TICKS));
            return false; // 不取消原交互
        }

        if (!isTube(be)) return false;

        event.setCanceled(true); // 扳手点发射管：取消原交互
        if (player.isShiftKeyDown()) {
            clearTube(be);
            PENDING.remove(player.getUUID());
            sp.displayClientMessage(Component.translatable("message.firecontrolcompat.torpedo.cleared"), true);
            return true;
        }
        final Pending pending = PENDING.get(player.getUUID());
        // Expiry is strict: a tube click at game time 6200 still binds, while one at 6201 is
        // refused. The time compared is that of the tube's level.
        if (pending == null || pending.expiresAt() < level.getGameTime()) {
            PENDING.remove(player.getUUID());
            sp.displayClientMessage(Component.translatable("message.firecontrolcompat.torpedo.need_controller"), true);
            return true;
        }
        PENDING.remove(player.getUUID());
        // Re-checks the remembered position, since the controller may have been broken while the
        // selection waited.
        if (!(SubLevelPositions.blockEntity(level, pending.pos()) instanceof StabilizerControllerBlockEntity)) {
            sp.displayClientMessage(Component.translatable("message.firecontrolcompat.torpedo.selection_lost"), true);
            return true;
        }
        bindTube(be, pending.pos(), pending.subLevel());
        sp.displayClientMessage(Component.translatable("message.firecontrolcompat.torpedo.connected"), true);
        return true;
    }

    /** 是否为发射管（按类名判断）。向上遍历超类与接口以覆盖子类。 */
    public static boolean isTube(final BlockEntity be) {
        if (be == null) return false;
        Class<?> c = be.getClass();
        while (c != null && c != Object.class) {
            if (isTubeName(c.getName())) return true;
            for (final Class<?> i : c.getInterfaces()) {
                if (isTubeName(i.getName())) return true;
            }
            c = c.getSuperclass();
        }
        return false;
    }

    /**
     * A name under the first prefix must contain TorpedoTube, and one under the second must
     * contain Torpedolauncherhead; any other name never matches.
     */
    private static boolean isTubeName(final String cn) {
        if (cn == null) return false;
        if (cn.startsWith(CBCMS)) return cn.contains("TorpedoTube");
        return cn.startsWith(MIANBAO) && cn.contains("Torpedolauncherhead");
    }

    /** 取发射管所接的控制器；未绑定或该位置不是控制器时返回 null。 */
    public static StabilizerControllerBlockEntity controller(final BlockEntity tube) {
        // Only the stored position is read back; the saved sub-level id is not consulted here, and
        // any lookup error gives null.
        final BlockPos pos = controllerPos(tube);
        if (pos == null || tube == null || tube.getLevel() == null) return null;
        try {
            final BlockEntity be = SubLevelPositions.blockEntity(tube.getLevel(), pos);
            return be instanceof StabilizerControllerBlockEntity c ? c : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 该发射管是否已与控制器绑定。 */
    public static boolean isBound(final BlockEntity tube) {
        return controllerPos(tube) != null;
    }

    /** 在一组方块实体里找出第一个已绑定控制器的发射管。 */
    public static BlockEntity boundTube(final Iterable<BlockEntity> candidates) {
        if (candidates == null) return null;
        for (final BlockEntity be : candidates) {
            if (isBound(be)) return be;
        }
        return null;
    }

    /**
     * The position is stored with BlockPos.asLong and decoded with BlockPos.of; a missing key
     * means the tube is unbound.
     */
    private static BlockPos controllerPos(final BlockEntity tube) {
        if (tube == null) return null;
        try {
            final CompoundTag tag = tube.getPersistentData();
            return tag.contains(CONTROLLER_POS) ? BlockPos.of(tag.getLong(CONTROLLER_POS)) : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A null sub-level id removes any id left from an earlier binding. setChanged marks the tube
     * so the data is saved, and errors are swallowed.
     */
    private static void bindTube(final BlockEntity tube, final BlockPos controller, final UUID sub) {
        try {
            final CompoundTag tag = tube.getPersistentData();
            tag.putLong(CONTROLLER_POS, controller.asLong());
            if (sub != null) tag.putUUID(CONTROLLER_SUB, sub); else tag.remove(CONTROLLER_SUB);
            tube.setChanged();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Removes both keys; on an unbound tube this only marks it changed.
     */
    private static void clearTube(final BlockEntity tube) {
        try {
            final CompoundTag tag = tube.getPersistentData();
            tag.remove(CONTROLLER_POS);
            tag.remove(CONTROLLER_SUB);
            tube.setChanged();
        } catch (Throwable ignored) {
        }
    }
}
