/*
 * Works out which anti-air missile kind a bound launcher holds, keeps the controller's chosen
 * kind, and builds the lists used to cycle between kinds. kindOf checks silo-head and NEVA
 * launcher blocks by block state and classifies the rest by the item in slot 0. loaded and
 * loadedAntiAir keep only kinds that have at least one bound launcher with ammo, in ladder order,
 * and next and first pick from that list. select writes the choice into the controller's
 * persistent data and also stores it in a static recent slot that expires after ten seconds.
 * Failed lookups come back as null or zero instead of exceptions.
 */
package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.FireControlWeaponInputs;
import com.hooya.stabilizedturret.content.controller.MianbaoAirDefenseCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * 防空发射器的型别: 普通/高速/红外/重型/涅瓦河。
 *
 * <p>型别怎么判出来的:
 * <ul>
 *   <li><b>重型</b>: 塔头方块, 本体持久数据的 {@code fcheavy} 为正。</li>
 *   <li><b>涅瓦河</b>: 涅瓦河发射台方块本身。</li>
 *   <li><b>普通/高速/红外</b>: 发射器第 0 槽物品的注册路径 ——
 *       {@code portableantiairmissile} 是普通, {@code infrared_missile} 是红外,
 *       {@code portableantiairmissile_2} 及其它 {@code antiairmissile*} 是高速。</li>
 * </ul>
 *
 * <p>选择存在控制器自己的持久数据里 ({@link #KIND_KEY})。
 */
public final class AaWeaponSlots {

    /** 防空型别在持久数据里的键。 */
    public static final String KIND_KEY = "firecontrolcompat:aa_kind";

    /**
     * The enum name is what gets persisted. id() lowercases it for logs, and parse accepts only
     * the exact uppercase name.
     */
    public enum Kind {
        NORMAL("普通防空导弹"),
        HIGH_SPEED("高速防空导弹"),
        INFRARED("红外锁定导弹"),
        HEAVY("重型防空导弹"),
        NEVA("涅瓦河导弹");

        private final String label;

        Kind(String label) {
            this.label = label;
        }

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        /** 显示用标签。 */
        public String label() {
            return label;
        }

        /** 这个型别对应的地面武器型号。普通对空, 其余都是高速对空。 */
        public FireControlWeaponInputs.GroundWeapon family() {
            // INFRARED, HEAVY and NEVA all map to high-speed air defence, like HIGH_SPEED.
            return this == NORMAL
                    ? FireControlWeaponInputs.GroundWeapon.AIR_DEFENSE
                    : FireControlWeaponInputs.GroundWeapon.HIGH_SPEED_AIR_DEFENSE;
        }

        /** 是否普通防空。 */
        public boolean ordinary() {
            return this == NORMAL;
        }

        /** 装药节奏用的词: 重型/涅瓦河给 "heavy", 其余为空。 */
        public String cadenceWord() {
            // Passing this word as the missile name to AaFireCadence.kindOf with the normal flag
            // off yields HEAVY for HEAVY and NEVA, and HIGH_SPEED for the rest.
            return this == HEAVY || this == NEVA ? "heavy" : "";
        }

        /**
         * 给定地面武器下可选的防空型别顺序。普通对空只有普通一型, 其余走高速/红外/重型/涅瓦河。
         */
        public static Kind[] ladder(FireControlWeaponInputs.GroundWeapon antiAirWeapon) {
            // Each call returns a new array, so a caller may change it freely.
            if (antiAirWeapon == FireControlWeaponInputs.GroundWeapon.AIR_DEFENSE) {
                return new Kind[]{NORMAL};
            }
            return new Kind[]{HIGH_SPEED, INFRARED, HEAVY, NEVA};
        }

        /** 全部型别的顺序。 */
        public static Kind[] antiAirLadder() {
            return new Kind[]{NORMAL, HIGH_SPEED, INFRARED, HEAVY, NEVA};
        }

        public static Kind parse(String text) {
            // Matching is case-sensitive: "HEAVY" parses but "heavy" returns null. Blank or
            // unknown text means no selection.
            if (text == null || text.isBlank()) {
                return null;
            }
            for (Kind kind : values()) {
                if (kind.name().equals(text)) {
                    return kind;
                }
            }
            return null;
        }
    }

    private AaWeaponSlots() {
    }

    /**
     * 防空发射器的型别, 读不出或不是防空塔就返回 {@code null}。
     *
     * <p>绑定本身解析不到方块实体时, 改去解析重建的防空发射器。
     */
    public static Kind kindOf(Level level, BindingRef ref) {
        if (level == null || ref == null) {
            return null;
        }
        try {
            BlockEntity be = ref.resolve(level);
            if (be == null) {
                // Used only when the binding's own position has no block entity.
                be = ref.resolveRebuiltAirDefenseLauncher(level);
            }
            return kindOf(be);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Kind kindOf(BlockEntity be) {
        if (be == null) {
            return null;
        }
        try {
            final BlockState state = be.getBlockState();
            // The silo head is checked before the container test, so a head is never classified by
            // its slot contents. A missing fcheavy reads as 0.0 and gives null.
            if (HeavyAirDefenseCompat.isSiloHead(state)) {
                // 塔头方块: 持久数据里 fcheavy 为正才是重型, 否则识别不了
                return be.getPersistentData().getDouble("fcheavy") > 0.0D ? Kind.HEAVY : null;
            }
            if (NevaLaunchCompat.isNevaLauncher(state)) {
                // 涅瓦河发射台: 方块本身就是型别。
                return Kind.NEVA;
            }
            // Non-container block entities, and containers with no slots, cannot be classified.
            if (!(be instanceof Container box) || box.getContainerSize() <= 0) {
                return null;
            }
            final ItemStack slot = box.getItem(0);
            if (slot == null || slot.isEmpty()) {
                return null;
            }
            // Only the registry path is compared, so an item from any namespace with a matching
            // path is classified the same way.
            final String path = BuiltInRegistries.ITEM.getKey(slot.getItem()).getPath();
            if ("portableantiairmissile".equals(path)) {
                return Kind.NORMAL;
            }
            if ("infrared_missile".equals(path)) {
                return Kind.INFRARED;
            }
            // Example: "antiairmissile_x" gives HIGH_SPEED. "portableantiairmissile_3" gives null,
            // because it neither equals a listed path nor starts with "antiairmissile".
            if ("portableantiairmissile_2".equals(path) || path.startsWith("antiairmissile")) {
                return Kind.HIGH_SPEED;
            }
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** 控制器当前选的型别; 还没选返回 {@code null}。 */
    public static Kind selected(StabilizerControllerBlockEntity controller) {
        if (controller == null) {
            return null;
        }
        try {
            // An absent key reads as an empty string, which parse turns into null.
            return Kind.parse(controller.getPersistentData().getString(KIND_KEY));
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static void select(StabilizerControllerBlockEntity controller, Kind kind) {
        if (controller == null || kind == null) {
            return;
        }
        try {
            controller.getPersistentData().putString(KIND_KEY, kind.name());
            // Marks the block entity as changed so the new persistent data is saved.
            controller.setChanged();
        } catch (Throwable ignored) {
        }
        // Runs even when the write above threw, because that exception is swallowed.
        remember(kind);
    }

    /**
     * 给定地面武器的型别顺序里, 至少有一台已绑定发射器装着弹的型别。
     */
    public static List<Kind> loaded(Level level,
                                    List<BindingRef> programmed,
                                    FireControlWeaponInputs.GroundWeapon antiAirWeapon) {
        // The LinkedHashSet keeps ladder order, and break stops at the first loaded launcher of a
        // kind. Each binding is resolved once per kind. Example: with AIR_DEFENSE the ladder is
        // only NORMAL, so a loaded HIGH_SPEED launcher is not listed.
        final Set<Kind> out = new LinkedHashSet<>();
        for (Kind kind : Kind.ladder(antiAirWeapon)) {
            for (BindingRef ref : programmed) {
                if (kindOf(level, ref) == kind && ammo(level, ref) > 0) {
                    out.add(kind);
                    break;
                }
            }
        }
        return new ArrayList<>(out);
    }

    /**
     * 同 {@link #loaded}, 但按全部型别的顺序挑有弹的型别。
     */
    public static List<Kind> loadedAntiAir(Level level,
                                           List<BindingRef> programmed) {
        final Set<Kind> out = new LinkedHashSet<>();
        // The same scan over all five kinds, regardless of ground weapon.
        for (Kind kind : Kind.antiAirLadder()) {
            for (BindingRef ref : programmed) {
                if (kindOf(level, ref) == kind && ammo(level, ref) > 0) {
                    out.add(kind);
                    break;
                }
            }
        }
        return new ArrayList<>(out);
    }

    /** 日志用: 各型别弹量, 如 {@code high_speed=16,normal=34}。 */
    public static String ammoSummary(Level level,
                                     List<BindingRef> programmed,
                                     List<Kind> kinds) {
        final StringBuilder out = new StringBuilder();
        if (kinds != null) {
            for (Kind kind : kinds) {
                // Example: kinds [HIGH_SPEED, NORMAL] with totals 16 and 34 give
                // "high_speed=16,normal=34". A null or empty list gives "-".
                if (out.length() > 0) {
                    out.append(',');
                }
                out.append(kind.id()).append('=').append(ammoOfKind(level, programmed, kind));
            }
        }
        return out.length() == 0 ? "-" : out.toString();
    }

    /**
     * 该型别的弹量总和 (已绑定且型别对得上的发射器)。
     */
    public static int ammoOfKind(Level level,
                                 List<BindingRef> programmed,
                                 Kind kind) {
        int total = 0;
        for (BindingRef ref : programmed) {
            if (kindOf(level, ref) == kind) {
                // Negative counts are clamped to 0, and failed lookups already read as 0 in ammo.
                // Launchers of another kind or of an unknown kind are skipped.
                total += Math.max(0, ammo(level, ref));
            }
        }
        return total;
    }

    /**
     * 轮转: 沿 {@code kinds} 取当前型别的下一个。{@code current} 不在列表里 → 取首个。
     */
    public static Kind next(FireControlWeaponInputs.GroundWeapon antiAirWeapon, Kind current, List<Kind> kinds) {
        if (kinds == null || kinds.isEmpty()) {
            return null;
        }
        if (current != null && kinds.contains(current)) {
            // The index wraps around. Example: with [HIGH_SPEED, INFRARED, HEAVY] and current
            // HEAVY at index 2, (2+1)%3 = 0 gives HIGH_SPEED.
            return kinds.get((kinds.indexOf(current) + 1) % kinds.size());
        }
        // A null current, or one no longer in the list, restarts at the first entry.
        return kinds.get(0);
    }

    /** 首选型别: 直接取列表首个。 */
    public static Kind first(FireControlWeaponInputs.GroundWeapon antiAirWeapon, List<Kind> kinds) {
        return kinds == null || kinds.isEmpty() ? null : kinds.get(0);
    }

    private static int ammo(Level level, BindingRef ref) {
        try {
            // Any failure counts the launcher as empty.
            return MianbaoAirDefenseCompat.getAmmoCount(level, ref);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Only the last signature is kept for all launchers, so logs that alternate between two
     * launchers print every time.
     */
    private static String lastLabelLogged = "";

    /** 最近一次选中的型别及其时刻 (ms)。 */
    private static Kind recent;
    private static long recentAt;
    /** 最近型别的保鲜期。 */
    private static final long LABEL_MEMORY_MS = 10000L;

    /** 记下最近选中的型别。 */
    public static void remember(Kind kind) {
        if (kind == null) {
            return;
        }
        // The static slot is shared by every controller, and the last call wins.
        recent = kind;
        recentAt = System.currentTimeMillis();
    }

    /** 保鲜期内最近一次记下的型别 (从没记过或已过期返回 {@code null})。 */
    public static Kind recent() {
        // The slot expires only when more than 10000 ms have passed. Example: stored at t, the
        // kind is still returned at t+10000 and null at t+10001.
        if (recent == null || System.currentTimeMillis() - recentAt > LABEL_MEMORY_MS) {
            return null;
        }
        return recent;
    }

    /** 型别识别的日志: 同一个判断只打一行。 */
    public static void logLabel(String launcher, Kind kind, String src, String stock) {
        // stock is not part of the signature, so a change in stock alone does not print a new
        // line.
        final String sig = launcher + "/" + src + "/" + (kind == null ? "-" : kind.id());
        if (sig.equals(lastLabelLogged)) {
            return;
        }
        lastLabelLogged = sig;
        FireControlCompat.LOGGER.info(
                "[firecontrolcompat] weapon slot: kind={} type={} name={} src={} stock={}",
                kind == null ? "unknown" : kind.id(),
                kind == null ? "-" : kind.family().name(),
                kind == null ? "-" : kind.label(),
                src,
                stock);
    }
}
