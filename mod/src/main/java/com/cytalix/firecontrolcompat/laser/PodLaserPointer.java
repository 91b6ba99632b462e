/*
 * Places a LASERPOINT_4 entity at each usable laser spot on a tick heartbeat, and can optionally
 * keep those spots' chunks loaded. pulse() walks LaserSpots.current() and skips spots that are
 * blocked, have no level, or whose code LaserRoundTickets reports no round for. For each remaining
 * spot it spawns a marker and, when tickets are allowed, records the spot's chunk. hold() then
 * diffs the recorded chunks against HELD from the previous pulse and adds or removes region
 * tickets only for the difference. spotInterval and spotTicket are read once from a plain-text
 * config file when the class initialises.
 */
package com.cytalix.firecontrolcompat.laser;

import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.PodLinkSwitch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.mcreator.myfirstmod.init.MianbaosModernwarfareModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * 发射吊舱光标。
 *
 * <p>对已登记、未被遮挡且有对应激光码弹药的光斑，在光斑位置放置一个 {@code LASERPOINT_4} 实体；
 * 配置打开时还会保持光斑所在区块加载。
 */
public final class PodLaserPointer {

    private PodLaserPointer() {}

    private static final double SEEKER_RANGE = 600.0;

    /**
     * This is a static final, so edits to the config file take effect only when the class is
     * loaded again.
     */
    private static final int SPOT_INTERVAL = readInterval();

    /**
     * 每拍调用：为当前所有可用光斑放置光标实体，并更新区块票据。
     */
    public static void pulse() {
        if (!PodLinkSwitch.enabled()) {
            return; // 开关关闭时不做任何事
        }
        // spotInterval 大于 1 时只在间隔到达的 tick 上执行
        if (SPOT_INTERVAL > 1 && !intervalDue()) {
            return;
        }
        // Set equality ignores order, so the change check below depends only on which codes were
        // lit.
        Set<Integer> litCodes = new LinkedHashSet<>();
        Map<ServerLevel, Set<ChunkPos>> heldNow = new HashMap<>();
        for (LaserSpots.Spot spot : LaserSpots.current()) {
            if (spot.blocked() || !LaserRoundTickets.anyRoundOfCode(spot.code())
                    || spot.level() == null) {
                continue;
            }
            // 允许时记下光斑所在区块，随后由 hold 统一持有
            if (ticketAllowed(spot)) {
                // The chunk is recorded before place() runs, so a spot can be held loaded even
                // when its marker fails to spawn.
                heldNow.computeIfAbsent(spot.level(), l -> new HashSet<>())
                        .add(new ChunkPos(BlockPos.containing(spot.position())));
            }
            if (place(spot.level(), spot.position())) {
                litCodes.add(spot.code()); // 只记录成功放置了光标的码
            }
        }
        // hold runs even with an empty map, so chunks held last pulse are released once no
        // qualifying spots remain.
        hold(heldNow);
        // 点亮的码集合变化时才记日志
        if (!litCodes.equals(lastLit)) {
            lastLit = litCodes;
            FireControlCompat.LOGGER.info("[firecontrolcompat] laser spot lit codes={} spots={}",
                    litCodes, LaserSpots.describe());
        }
    }

    // ---- 光斑区块的强加载票据 ----
    private static final TicketType<UUID> SPOT_TICKET = TicketType.create(
            "firecontrolcompat_laser_spot", UUID::compareTo);
    /**
     * A name-based UUID from a fixed string gives the same owner on every run, so tickets added in
     * one pulse match removals in a later one.
     */
    private static final UUID OWNER =
            UUID.nameUUIDFromBytes("firecontrolcompat-laser-spot".getBytes(StandardCharsets.UTF_8));
    private static final double TICKET_RANGE = 2048.0;

    /** 上一拍每个维度持有的区块集合；每拍只对差量增删票据。 */
    private static final Map<ServerLevel, Set<ChunkPos>> HELD = new HashMap<>();

    /**
     * 按维度对比上一拍与本拍的区块集合：新增的加票据，不再需要的撤票据。
     */
    private static void hold(Map<ServerLevel, Set<ChunkPos>> heldNow) {
        // 上一拍持有的维度和本拍需要的维度都要检查
        java.util.Set<ServerLevel> scan = new java.util.HashSet<>(HELD.keySet());
        // The union matters: a dimension with chunks last pulse but none now must still be visited
        // to remove its tickets.
        scan.addAll(heldNow.keySet());
        for (ServerLevel level : scan) {
            Set<ChunkPos> held = HELD.getOrDefault(level, Set.of());
            Set<ChunkPos> wanted = heldNow.getOrDefault(level, Set.of());
            // When both sets are empty, this falls through only so the dimension's HELD entry is
            // dropped below.
            if (held.equals(wanted) && !wanted.isEmpty()) {
                continue; // 没有变化
            }
            try {
                for (ChunkPos cp : wanted) {
                    if (!held.contains(cp)) {
                        // Removal uses the same ticket type, radius 2 and owner, so it matches the
                        // ticket added here.
                        level.getChunkSource().addRegionTicket(SPOT_TICKET, cp, 2, OWNER, true);
                    }
                }
                for (ChunkPos cp : held) {
                    if (!wanted.contains(cp)) {
                        level.getChunkSource().removeRegionTicket(SPOT_TICKET, cp, 2, OWNER, true);
                    }
                }
            } catch (RuntimeException | LinkageError e) {
                // 区块源拒绝时这一拍不加载，光标本身照常工作
            }
            if (wanted.isEmpty()) {
                HELD.remove(level); // 空集合的维度不保留
            } else {
                HELD.put(level, new java.util.HashSet<>(wanted)); // 拷贝一份，不持有调用方的集合
            }
        }
    }

    /** 最后一次记日志时的点亮码集合；用于省掉重复日志（见 {@link #pulse}）。 */
    private static Set<Integer> lastLit = Set.of();

    /** 配置项 spotTicket：是否为光斑区块加票据，默认关。 */
    private static final boolean SPOT_TICKETS_ON = readTicket();

    /** 无服务器实例时一律放行。 */
    private static boolean intervalDue() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // The overworld clock gates every dimension, because one pulse handles spots in all
        // levels.
        return server == null || server.overworld().getGameTime() % SPOT_INTERVAL == 0L;
    }

    /**
     * 票据开关打开且光斑坐标在水平 ±1000000 之内时才加票据。
     */
    private static boolean ticketAllowed(LaserSpots.Spot spot) {
        // For example, a spot at x = 1_000_001 is still marked but gets no ticket.
        return SPOT_TICKETS_ON && spot != null && spot.level() != null && spot.position() != null
                && Math.abs(spot.position().x) <= 1_000_000
                && Math.abs(spot.position().z) <= 1_000_000;
    }

    private static boolean readTicket() {
        try {
            Path cfg = Path.of("config/firecontrolcompat-pod.txt");
            if (!Files.isRegularFile(cfg)) {
                return false; // 默认关
            }
            for (String line : Files.readAllLines(cfg, StandardCharsets.UTF_8)) {
                // Trimming, lowercasing and removing spaces turns "spotTicket = On" into
                // "spotticket=on".
                String t = line.trim().toLowerCase().replace(" ", "");
                if (t.startsWith("spotticket")) {
                    // The check is a suffix match. "spotticket=true" or "spotticket=1" enable
                    // tickets, while "spotticket=off" or "spotticket=yes" do not. Only the first
                    // matching line is used.
                    boolean on = t.endsWith("on") || t.endsWith("true") || t.endsWith("=1");
                    FireControlCompat.LOGGER.info("[firecontrolcompat] laser spot chunk tickets: {}", on ? "on" : "off");
                    return on;
                }
            }
        } catch (IOException | RuntimeException e) {
            // 读不到就不加票据
        }
        return false;
    }

    /**
     * 心跳间隔（tick），取自配置项 spotInterval，限制在 1 到 10 之间；没有配置或读取失败时为 1。
     */
    private static int readInterval() {
        try {
            Path cfg = Path.of("config/firecontrolcompat-pod.txt");
            if (!Files.isRegularFile(cfg)) {
                return 1;
            }
            for (String line : Files.readAllLines(cfg, StandardCharsets.UTF_8)) {
                String t = line.trim().toLowerCase().replace(" ", "");
                if (t.startsWith("spotinterval")) {
                    int eq = t.indexOf('=');
                    // A spotinterval line without '=' is skipped, and later lines are still
                    // scanned.
                    if (eq < 0) {
                        continue;
                    }
                    // A non-numeric value throws and is caught below, giving 1. Out-of-range
                    // values are clamped: 25 becomes 10, and 0 or negatives become 1.
                    int n = Integer.parseInt(t.substring(eq + 1).trim());
                    n = Math.max(1, Math.min(10, n));
                    FireControlCompat.LOGGER.info("[firecontrolcompat] laser spot interval set to {} ticks", n);
                    return n;
                }
            }
            return 1;
        } catch (IOException | RuntimeException e) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] spotInterval unreadable, using 1 tick: {}", e.toString());
            return 1;
        }
    }

    /** 在光斑位置召唤一个光标实体；成功返回 true，失败时不登记这个码。 */
    private static boolean place(ServerLevel level, Vec3 pos) {
        try {
            Entity spot = MianbaosModernwarfareModEntities.LASERPOINT_4
                    .get().spawn(level, BlockPos.containing(pos), MobSpawnType.MOB_SUMMONED);
            // A null from spawn means nothing was placed, so the caller does not count this code
            // as lit.
            if (spot == null) {
                return false;
            }
            // 随机朝向
            spot.setYRot(level.getRandom().nextFloat() * 360f);
            return true;
        } catch (RuntimeException | LinkageError e) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] laser spot could not be placed: {}", e.toString());
            return false;
        }
    }
}
