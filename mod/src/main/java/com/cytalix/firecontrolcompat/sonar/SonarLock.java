/*
 * Handles a station operator's lock-key press on the server. `select` first checks that there is a
 * controller and at least one sonar set wired to it via `SonarSettings.all`. It then drops a
 * duplicate press that arrived from a second source (`countPress`) and finds the contact closest
 * to the sight line (`nearest`). Finally it reads the controller's lock from `SonarLockStore` and
 * either takes a new mark, switches to another one or releases the current one. `take` and
 * `release` both write the store, show an actionbar message and call `SonarServerSync.refresh`, so
 * store and client stay in step. `LAST_PRESS` is the only state kept here, shared by all players
 * and controllers.
 */
package com.cytalix.firecontrolcompat.sonar;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.RadarNameStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * 声呐的按键锁定——沿操作员视线挑一个夹角最小的点按住；已按住时再按一次就是收回或换点。
 */
public final class SonarLock {

    /** 新点离已按住的点在这个距离内，就算同一个点。 */
    private static final double SAME_MARK = 1.5;

    /**
     * Game tick and source name of the last press that was counted for one player and controller
     * pair.
     */
    private record Press(long at, String source) {}

    /** 同一次按键从不同来源先后到达时，这么多 tick 内的第二份被忽略。 */
    private static final long DOUBLE_PRESS_GUARD = 6;

    /**
     * Once the map holds more than this many entries, `countPress` drops entries older than 48
     * ticks (6 × 8) before its check.
     */
    private static final int GUARD_ENTRIES = 64;

    /**
     * Keyed by player UUID plus "|" plus the controller's `RadarNameStore` key, so each player has
     * a separate record for each controller.
     */
    private static final Map<String, Press> LAST_PRESS = new HashMap<>();

    private SonarLock() {}

    /**
     * 操作员按一次锁定键：没有按住的点就沿视线挑一个按住；
     * 已按住时，视线上的点离它够远就换过去，否则收回。
     */
    public static void select(ServerPlayer player, StabilizerControllerBlockEntity controller, String source) {
        // With no player there is nobody to tell, so the press is dropped before any lookup.
        if (player == null) return;
        try {
            Level level = player.level();
            if (controller == null) {
                FireControlCompat.LOGGER.info("[firecontrolcompat] sonar select ({}): nobody is at a station", source);
                return;
            }
            List<SonarBlockEntity> fleet =
                    SonarSettings.all(level, controller.getBlockPos(), ControllerTracker.controllerSubLevelId(controller));
            if (fleet.isEmpty()) {
                FireControlCompat.LOGGER.info("[firecontrolcompat] sonar select ({}): no set is wired to that computer", source);
                return;
            }
            // The duplicate check runs only after the no-controller and no-sonar exits, so a press
            // that fails those checks is never recorded and cannot block the same press arriving
            // over another source.
            if (!countPress(player, level, controller, source)) return;

            SonarContact target = nearest(fleet, player);
            SonarLockStore.Lock held = SonarLockStore.of(level, controller);

            if (held != null) {
                // 视线上没有点，或者还是手里这个点：收回
                if (target == null || held.position().distanceToSqr(target.position()) <= SAME_MARK * SAME_MARK) {
                    release(player, level, controller, target == null ? ", nothing on the sight line" : ", the mark in hand");
                    return;
                }
                // 否则换到视线上的新点
                take(player, level, controller, target, " (switched)");
                return;
            }

            if (target == null) {
                FireControlCompat.LOGGER.info("[firecontrolcompat] sonar select ({}): nothing is on the sight line", source);
                tell(player, Component.translatable("message.firecontrolcompat.sonar.lock_none"));
                return;
            }
            take(player, level, controller, target, "");
        } catch (Throwable t) {
        }
    }

    /**
     * 这一下能不能算数。不同来源在很短时间内送来的同一次按键只算一次；出错时照常算数。
     */
    private static boolean countPress(ServerPlayer player, Level level, StabilizerControllerBlockEntity controller, String source) {
        try {
            long tick = level.getGameTime();
            // Pruning happens only here and only above 64 entries, so the map can briefly hold
            // stale entries.
            if (LAST_PRESS.size() > GUARD_ENTRIES) LAST_PRESS.entrySet().removeIf(e -> tick - e.getValue().at() > DOUBLE_PRESS_GUARD * 8);
            String key = player.getUUID() + "|" + RadarNameStore.keyOf(level, controller);
            Press last = LAST_PRESS.get(key);
            // Only a press from a different source within 6 ticks is dropped. For example, a press
            // via source A at tick 100 blocks source B at tick 105 but not at tick 106. A repeat
            // from the same source always counts.
            if (last != null && !last.source().equals(source) && tick - last.at() < DOUBLE_PRESS_GUARD) {
                FireControlCompat.LOGGER.info("[firecontrolcompat] sonar pick ({}) ignored: the same press has already been heard over {}",
                        source, last.source());
                return false;
            }
            // Each counted press replaces the record, so the 6-tick window restarts from the
            // newest press.
            LAST_PRESS.put(key, new Press(tick, source));
            return true;
        } catch (Throwable t) {
            // If the guard itself throws, the press still counts, so a guard error never swallows
            // the operator's input.
            return true;
        }
    }

    /** 按住一个点，提示操作员并同步到客户端。 */
    private static void take(ServerPlayer player, Level level, StabilizerControllerBlockEntity controller, SonarContact target, String note) {
        // Stores the contact's position as it is now; the lock does not follow the contact
        // afterwards.
        SonarLockStore.set(level, controller, new SonarLockStore.Lock(target.position(), target.kind()));
        FireControlCompat.LOGGER.info("[firecontrolcompat] sonar locked a {} {} blocks out{}",
                target.kind(), Math.round(Math.sqrt(target.position().distanceToSqr(player.getEyePosition(1.0F)))), note);
        tell(player, Component.translatable("message.firecontrolcompat.sonar.lock_taken", kindName(target.kind())));
        SonarServerSync.refresh(player);
    }

    /** 收回按住的点，提示操作员并同步到客户端。 */
    private static void release(ServerPlayer player, Level level, StabilizerControllerBlockEntity controller, String note) {
        SonarLockStore.set(level, controller, null);
        FireControlCompat.LOGGER.info("[firecontrolcompat] sonar lock taken back{}", note);
        tell(player, Component.translatable("message.firecontrolcompat.sonar.lock_released"));
        SonarServerSync.refresh(player);
    }

    /**
     * 正坐在这台控制器所属载具上的玩家；没有人时返回 null。
     */
    public static ServerPlayer operatorOf(StabilizerControllerBlockEntity controller) {
        if (controller == null || controller.getLevel() == null) return null;
        Level level = controller.getLevel();
        try {
            for (Player player : level.players()) {
                // Compares by identity against the controller found for the player's current
                // vehicle, and returns the first player that matches.
                if (player instanceof ServerPlayer sp
                        && ControllerTracker.findForVehicle(level, sp.getVehicle()) == controller) return sp;
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 提示里显示的目标种类名。 */
    private static Component kindName(SonarKind kind) {
        // `MOB` maps to "mob". `AMMO`, `MISSILE` and `TORPEDO` share "ammo". Every other kind
        // falls through to "body".
        return Component.translatable("gui.firecontrolcompat.sonar_mark." + switch (kind) {
            case MOB -> "mob";
            case AMMO, MISSILE, TORPEDO -> "ammo";
            default -> "body";
        });
    }

    /** 发到 actionbar 而不是聊天框。 */
    private static void tell(ServerPlayer player, Component message) {
        try {
            player.displayClientMessage(message, true);
        } catch (Throwable t) {
        }
    }

    /** 视线前方夹角最小的一点；只看前半球，太近的点不算。 */
    private static SonarContact nearest(List<SonarBlockEntity> fleet, ServerPlayer player) {
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 view = player.getViewVector(1.0F);
        SonarContact best = null;
        // Starting at -1 does not matter, because points with cos ≤ 0 are skipped. Only the
        // forward hemisphere can win, and a tie keeps the contact met first in fleet order.
        double bestCos = -1.0;
        for (SonarBlockEntity blockEntity : fleet) {
            for (SonarContact contact : blockEntity.contacts()) {
                Vec3 toPoint = contact.position().subtract(eye);
                double distance = toPoint.length();
                // Points within 0.5 blocks of the eye are skipped, which also keeps the next line
                // from dividing by a length near zero.
                if (distance < 0.5) continue;
                // The offset is normalised and dotted with the unit view vector to give the cosine
                // of the angle off the sight line. A point 10 blocks ahead and 1 block to the side
                // gives 10/√101 ≈ 0.995.
                double cos = toPoint.scale(1.0 / distance).dot(view);
                if (cos <= 0.0 || cos <= bestCos) continue;
                bestCos = cos;
                best = contact;
            }
        }
        return best;
    }
}
