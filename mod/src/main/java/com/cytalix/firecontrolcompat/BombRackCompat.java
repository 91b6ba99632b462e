package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.hooya.stabilizedturret.content.controller.MianbaoBombCompat;
import com.hooya.stabilizedturret.content.controller.MianbaoMissileCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Drives the {@code mianbaos_modernwarfare} bomb racks bound to a stabilizer controller: names and
 * selects the loaded rack kinds, releases them through the pack's own launch procedures, and keeps the
 * chunks ahead of a falling round loaded while it is in flight.
 */
public final class BombRackCompat {
    private static final String NS = "mianbaos_modernwarfare";

    /** A loaded rack: its display name, its launch procedure class, whether it steers to a ground point, and whether it needs a special launch. */
    private record Spec(String name, String procedure, boolean groundPoint, boolean special) {}

    private static final Map<ResourceLocation, Spec> SPECS = specs();

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(NS, path);
    }

    private static Map<ResourceLocation, Spec> specs() {
        final Map<ResourceLocation, Spec> specs = new HashMap<>();
        specs.put(id("bombrack"), new Spec("航空炸弹", "BombgoProcedure", false, false));
        specs.put(id("cluster_bombrack"), new Spec("集束炸弹", "ClusterBombgoProcedure", false, false));
        specs.put(id("medium_bombrack"), new Spec("中型炸弹", "MediumBombgoProcedure", false, false));
        specs.put(id("highresistancebombrack"),
                new Spec("高阻炸弹", "HighresistancebombgoProcedure", false, false));
        specs.put(id("fire_bombrack"), new Spec("燃烧弹", "FireBombgoProcedure", false, false));
        specs.put(id("gasbombrack"), new Spec("毒气弹", "GasbombgoProcedure", false, false));
        specs.put(id("whitephosphorusbombrack"),
                new Spec("白磷弹", "WhitephosphorusbombgoProcedure", false, false));
        specs.put(id("littilebombrack"), new Spec("小炸弹", "LittilebombgoProcedure", false, false));
        specs.put(id("glidebombrack"), new Spec("滑翔炸弹", "Glide_bomb_goProcedure", true, false));
        specs.put(id("jdam_2rack"), new Spec("JDAM", "Jdam2rackgoProcedure", true, false));
        specs.put(id("earthpenetratorbombrack"),
                new Spec("钻地弹", "EarthpenetratorBombrackgoProcedure", true, false));
        specs.put(id("jdam_1rack"), new Spec("JDAM", "Jdam1rackgoProcedure", false, false));
        specs.put(id("mixedglidebomb_1"),
                new Spec("复合挂架·滑翔炸弹", "Mixed_glide_bomb_rack_goProcedure", true, false));
        specs.put(id("mixedglidebomb_2"),
                new Spec("复合挂架·滑翔炸弹", "Mixed_glide_bomb_rack_goProcedure", true, false));
        specs.put(id("mixedglidebomb_3"),
                new Spec("复合挂架·滑翔炸弹", "Mixed_glide_bomb_rack_goProcedure", true, false));
        specs.put(id("mixedjdamrack_1"),
                new Spec("复合挂架·JDAM", "MixedjdamrackfireProcedure", false, false));
        specs.put(id("mixedjdamrack_2"),
                new Spec("复合挂架·JDAM", "MixedjdamrackfireProcedure", false, false));
        specs.put(id("mixedjdamrack_3"),
                new Spec("复合挂架·JDAM", "MixedjdamrackfireProcedure", false, false));
        specs.put(id("mixedmediumbombrack_1"),
                new Spec("复合挂架·中型炸弹", "MixedmediumbombrackfireProcedure", false, false));
        specs.put(id("mixedmediumbombrack_2"),
                new Spec("复合挂架·中型炸弹", "MixedmediumbombrackfireProcedure", false, false));
        specs.put(id("mixedmediumbombrack_3"),
                new Spec("复合挂架·中型炸弹", "MixedmediumbombrackfireProcedure", false, false));
        // This rack has no procedure. special makes fire() spawn its round through launchNuclear
        // instead.
        specs.put(id("nuclearbombrack"), new Spec("核弹", null, false, true));
        // Map.copyOf makes the table immutable. Lookups are by full id, so the namespace is part
        // of every match.
        return Map.copyOf(specs);
    }

    /** The condition a rack kind needs before it may release its round. */
    public enum Guidance {
        FREE, TERMINAL, TERMINAL_OR_POD, LASER, TERMINAL_OR_LASER
    }

    /**
     * These are the empty rack forms. They count as bomb racks but never as loaded ones.
     */
    private static final Set<ResourceLocation> EMPTY_RACKS = Set.of(id("mixedbombrack"), id("rack"));

    /** Entity types of the rounds the racks drop. */
    private static Set<ResourceLocation> bombIds() {
        return BOMBS;
    }

    private static final Set<ResourceLocation> BOMBS = Set.of(
            id("bombtanshe"),
            id("jdam_1tanshe"),
            id("jdam_2_tanshe"),
            id("clusterbombtanshe"),
            id("littlebomb"),
            id("earthpenetratorbombtanshe"),
            id("highresistancebombtanshe"),
            id("fire_bombtanshe"),
            id("medium_bombtanshe"),
            id("gasbombtanshe"),
            id("white_phosphorusbombtanshe"),
            id("whitephosphorusbombtanshe_2"),
            id("glidebombtanshe"),
            id("nuclearbombtanshe"));

    /** A directly spawned round appears this far below the rack and this far out along its facing. */
    private static final double MUZZLE_DROP = 2.0;
    private static final double MUZZLE_FORWARD = 0.6;

    /** How far from its rack a spawning round can be and still be claimed for a pending launch. */
    private static final double CLAIM_SEARCH = 24.0;

    /** How long a pending launch stays claimable before it is dropped rather than awaited. */
    private static final long PICKUP_TICKS = 10L;

    /** Persistent-data key of the coordinate mode a rack or round reads its target from. */
    private static final String TARGET_MODE = "坐标模式";

    /** Persistent-data key marking a round that has already been claimed. */
    private static final String CLAIM = "firecontrolcompat:BombClaimed";

    /** The ground label of a cruise missile rack. */
    public static final String CRUISE_LABEL = "巡航导弹";
    /** The selected kind index, per controller position — see {@link #kindOrder}. */
    private static final Map<BlockPos, Integer> SELECTED = new java.util.concurrent.ConcurrentHashMap<>();

    /** The labels of the kinds each controller can strike with, in the order they are offered. */
    private static final Map<BlockPos, List<String>> KIND_ORDER = new java.util.concurrent.ConcurrentHashMap<>();

    /** Whether a mounted part answers to a cruise missile rather than to a bomb. */
    private static boolean cruiseRack(Level level, BindingRef ref) {
        if (level == null || ref == null) return false;
        try {
            // Both checks may run. When the state check answers false or throws, the reference
            // check still gets its turn, and either one answering true is enough.
            if (CruiseMissileRackCompat.isCruiseRack(stateAt(level, ref))) return true;
        } catch (final RuntimeException | LinkageError ignored) {
            // Fall back to asking by reference.
        }
        try {
            return CruiseMissileRackCompat.isCruiseRack(level, ref);
        } catch (final RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * The ground labels offered at this controller, in the order they were first seen. The order is
     * remembered per controller position.
     */
    public static List<String> kindOrder(final Level level, final BlockPos pos, final List<BindingRef> racks) {
        // The returned list is the stored one, not a copy. Labels are only ever added, so a kind
        // keeps its index while the controller position stays the same. When pos is null, a fresh
        // list is built and not remembered.
        List<String> order = pos == null ? null : KIND_ORDER.get(pos);
        if (order == null) {
            order = new ArrayList<>();
            if (pos != null) {
                KIND_ORDER.put(pos, order);
            }
        }
        if (level == null || racks == null) return order;
        for (final BindingRef rack : racks) {
            final String label = groundLabel(level, rack);
            if (label != null && !order.contains(label)) {
                order.add(label);
            }
        }
        return order;
    }

    /**
     * The ground label a bound rack is offered under, or {@code null} when it is not a ground weapon.
     */
    public static String groundLabel(final Level level, final BindingRef rack) {
        if (level == null || rack == null) return null;
        // The cruise check comes first, so a cruise rack is never named by a spec, even if its
        // block id also matches one.
        if (cruiseRack(level, rack)) {
            return CRUISE_LABEL;
        }
        final ResourceLocation id = blockId(level, rack);
        final Spec spec = specOf(id);
        // Spec names are shared. jdam_1rack and jdam_2rack are both JDAM, and the three numbered
        // mixed variants of each kind share one name, so all of them are offered and selected as a
        // single kind.
        if (spec != null) return spec.name();
        if (id == null) return null;
        // An unknown block passes only when its weapon is a direct air-to-ground one.
        boolean groundRack;
        try {
            groundRack = MianbaoAircraftCompat.weaponAt(level, rack)
                    == MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT;
        } catch (final RuntimeException | LinkageError ignored) {
            groundRack = false;
        }
        if (!groundRack) return null;
        final String path = id.getPath();
        // An unknown air-to-ground block is offered under its own path. The full id is used only
        // when that path is empty.
        return path.isEmpty() ? id.toString() : path;
    }

    /** Each ground label with the loaded racks that carry it. */
    public static LinkedHashMap<String, List<BindingRef>> loadedEntries(
            final Level level, final List<BindingRef> racks) {
        final LinkedHashMap<String, List<BindingRef>> slots = new LinkedHashMap<>();
        if (level == null || racks == null) return slots;
        for (final BindingRef rack : racks) {
            final String label = groundLabel(level, rack);
            if (label == null) continue;
            // A known bomb rack is loaded by its block; anything else qualifies on its weapon and rack.
            boolean loaded;
            // isLoadedBombRack also accepts a rack's other forms through LOADED_FORMS, so those
            // forms count as loaded without the native checks.
            if (isLoadedBombRack(level, rack)) {
                loaded = true;
            } else {
                try {
                    loaded = MianbaoAircraftCompat.weaponAt(level, rack)
                                    == MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT
                            && MianbaoAircraftCompat.isRack(level.getBlockState(rack.pos()));
                } catch (final RuntimeException | LinkageError ignored) {
                    loaded = false;
                }
            }
            if (!loaded) continue;
            slots.computeIfAbsent(label, unused -> new ArrayList<>()).add(rack);
        }
        return slots;
    }

    /** Advances the selected ground kind at this controller. */
    public static void cycleSelection(final Level level, final BlockPos pos, final List<BindingRef> racks) {
        if (level == null || pos == null) return;
        final List<String> order = kindOrder(level, pos, racks);
        // With one label or none there is nothing to cycle, and the selection is pinned to 0.
        if (order.size() <= 1) {
            SELECTED.put(pos, 0);
            return;
        }
        // A controller that has never cycled reads -1, so the first cycle selects index 0.
        // Example: with 3 labels and index 2 stored, the next index is (2 + 1) % 3 = 0.
        final int next = (SELECTED.getOrDefault(pos, -1) + 1) % order.size();
        SELECTED.put(pos, next);
        FireControlCompat.LOGGER.info("[firecontrolcompat] ground selection probe {} of {} labels={} racks={}",
                next + 1, order.size(), order, racks.size());
    }

    /** The racks carrying the currently selected kind. */
    public static List<BindingRef> selectedRacks(final Level level, final BlockPos pos,
                                                 final List<BindingRef> racks) {
        if (pos == null || level == null || racks == null) return List.of();
        final List<String> order = kindOrder(level, pos, racks);
        if (order.isEmpty()) return List.of();
        // floorMod keeps the stored index inside the current list. Example: a stored 5 with 3
        // labels selects index 2.
        final String label = order.get(Math.floorMod(SELECTED.getOrDefault(pos, 0), order.size()));
        final List<BindingRef> out = new ArrayList<>();
        for (final BindingRef r : racks) {
            final String slot = groundLabel(level, r);
            if (slot != null && label.equals(slot)) out.add(r);
        }
        return out;
    }

    /** Whether more than one loaded kind is available, and so anything to select. */
    public static boolean hasChoice(final Level level, final BindingRef ignoredAircraft, final List<BindingRef> racks) {
        // Only loaded kinds are counted here, while kindOrder also keeps labels whose racks are
        // now empty.
        return loadedEntries(level, racks).size() > 1;
    }

    /** @return whether the controller holds a ground-target snapshot with a center. */
    public static boolean hasPodLock(final StabilizerControllerBlockEntity controller) {
        if (controller == null) return false;
        try {
            final StabilizerControllerBlockEntity.GroundTargetSnapshot g = controller.getAirToGroundTargetSnapshot();

            return g != null && g.center() != null;
        } catch (final RuntimeException | LinkageError e) {
            return false;
        }
    }

    /**
     * The order of these checks decides overlaps. A mixed-rack label such as 复合挂架·JDAM also
     * contains JDAM, and 复合挂架·滑翔炸弹 contains 滑翔. Both stop at the 复合挂架 test. A label derived from
     * an unknown block's path is FREE unless it contains one of these substrings.
     */
    private static Guidance guidanceOf(final String label) {
        if (label == null) return Guidance.FREE;
        if (label.contains("钻地")) return Guidance.TERMINAL;
        if (label.contains("巡航")) return Guidance.TERMINAL_OR_POD;
        if (label.contains("激光")) return Guidance.LASER;
        if (label.startsWith("复合挂架")) return Guidance.TERMINAL_OR_LASER;
        if (label.contains("JDAM")) return Guidance.LASER;
        if (label.contains("滑翔")) return Guidance.TERMINAL_OR_POD;
        return Guidance.FREE;
    }

    /**
     * Whether the rack's guidance allows a release under the current conditions.
     *
     * @param terminal whether a terminal guidance signal is present
     * @param pod whether a pod lock is held
     * @param laser whether the target is being lased
     */
    public static boolean canRelease(final Level level, final BindingRef rack,
                                     final boolean terminal, final boolean pod, final boolean laser) {
        final Guidance law = guidanceOf(groundLabel(level, rack));
        final boolean allowed = switch (law) {
            case FREE -> true;
            case TERMINAL -> terminal;
            case TERMINAL_OR_POD -> terminal || pod;
            case LASER -> laser;
            case TERMINAL_OR_LASER -> terminal || laser;
        };
        if (!allowed) {
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] release held back guidance={} terminal={} pod={} lasing={} rack={}",
                    law,
                    terminal,
                    pod,
                    laser,
                    rack == null ? null : rack.pos());
        }
        return allowed;
    }

    /**
     * Fire the selected kind at this controller.
     *
     * @return whether a round launched.
     */
    public static boolean fireSelected(final Level level, final BlockPos pos, final List<BindingRef> racks,
                                       final boolean terminal, final boolean pod, final boolean laser) {
        return fireOneOf(level, selectedRacks(level, pos, racks), terminal, pod, laser);
    }

    /**
     * Launch one round from the first of these racks that fires.
     *
     * @return whether a round launched.
     */
    public static boolean fireOneOf(final Level level, final List<BindingRef> racks,
                                    final boolean terminal, final boolean pod, final boolean laser) {
        // Each rack is tried in list order, by one of three routes: cruise racks, racks with a
        // known spec, or the native launch. A route that fails moves on to the next rack, but a
        // guidance refusal ends the whole attempt.
        for (final BindingRef rack : racks) {
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] dispatch selected-label={} rack={} block={} route={}",
                    groundLabel(level, rack),
                    rack.pos(),
                    blockId(level, rack),
                    CruiseMissileRackCompat.isCruiseRack(level, rack)
                            ? "cruise"
                            : specOf(blockId(level, rack)) != null ? "bomb" : "pack");
            // A rack whose guidance does not allow the release stops the whole attempt.
            if (!canRelease(level, rack, terminal, pod, laser)) return false;

            // Cruise racks: the native launch first, then the cruise rack's own.
            if (CruiseMissileRackCompat.isCruiseRack(level, rack)) {
                // The native launch is tried first. The cruise rack's own fire is used only when
                // the native launch returns false or throws.
                try {
                    if (MianbaoAircraftCompat.fireOne(level, rack,
                            MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT)) return true;
                } catch (final RuntimeException | LinkageError ignored) {
                    // Fall through to the cruise rack's own launch.
                }
                if (CruiseMissileRackCompat.fire(level, rack.pos())) return true;
                continue;
            }

            // Racks with a known spec are launched through their procedure.
            if (isLoadedBombRack(level, rack)) {
                if (fire(level, rack)) {
                    reportSpawned(level, rack);
                    return true;
                }
                continue;
            }

            // Anything else goes through the native launch.
            try {
                if (MianbaoAircraftCompat.fireOne(level, rack, MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT)) {
                    return true;
                }
            } catch (final RuntimeException | LinkageError ignored) {
                // Try the next rack.
            }
        }
        FireControlCompat.LOGGER.info(
                "[firecontrolcompat] ground release found nothing among {} racks of this kind", racks.size());
        return false;
    }

    /**
     * Whether a native weapon selection is a bomb; falls back to the enum name when the bomb compat
     * cannot be reached.
     */
    public static boolean isNativeBombSelection(final MianbaoAircraftCompat.WeaponType weapon) {
        if (weapon == null) return false;
        try {
            return MianbaoBombCompat.isBomb(weapon);
        } catch (final RuntimeException | LinkageError ignored) {
            final String name = weapon.name();
            // The fallback accepts BOMB, JDAM, and any constant ending in _BOMB.
            return name.endsWith("_BOMB") || "BOMB".equals(name) || "JDAM".equals(name);
        }
    }

    /** The racks whose weapon matches the given selection. */
    public static List<BindingRef> racksForSelection(
            final Level level, final List<BindingRef> racks, final MianbaoAircraftCompat.WeaponType weapon) {
        if (level == null || racks == null || weapon == null) return List.of();
        final List<BindingRef> out = new ArrayList<>();
        for (final BindingRef r : racks) {
            try {
                // A rack whose weapon lookup throws is left out, not treated as a match.
                if (MianbaoAircraftCompat.weaponAt(level, r) == weapon) out.add(r);
            } catch (final RuntimeException | LinkageError ignored) {
            }
        }
        return out;
    }

    /** A launch waiting for its round to be caught. */
    private static final class Pending {
        private final Level level;
        private final BindingRef rack;
        private final BlockPos pos;
        private final long until;
        private boolean claimed;

        private Pending(final Level level, final BindingRef rack, final BlockPos pos, final long until) {
            this.level = level;
            this.rack = rack;
            this.pos = pos;
            this.until = until;
        }
    }

    /** The chunks a round holds, and the ticket owner it holds them under. */
    private static final class Path {
        private UUID owner;
        private ServerLevel level;
        private final Set<ChunkPos> ticking = new HashSet<>();
        private final Set<ChunkPos> loaded = new HashSet<>();
    }

    private static final Map<String, Optional<Method>> PROCEDURES = new ConcurrentHashMap<>();
    private static final List<Pending> PENDING = new ArrayList<>();
    /** Rounds in flight, keyed by identity. */
    private static final Set<Entity> FLYING = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<UUID, Path> PATHS = new HashMap<>();

    private static final double BOMB_CARRIER_SHARE = 1.5;

    /** Horizontal speed factor applied each tick to a falling round. */
    private static final double BOMB_DRAG_EASE = 1.02;

    /** The same factor for high-drag rounds. */
    private static final double HIGH_DRAG_DRAG_EASE = 1.003;

    /** How far ahead of a round chunks are kept ticking. */
    private static final double TICKING_AHEAD = 24.0;

    /** How far ahead of a round chunks are kept loaded. */
    private static final double LOADED_AHEAD = 160.0;

    /** the step the chunks ahead are walked at. */
    private static final double PROBE_STEP = 8.0;
    private static final int TICKING_DISTANCE = 2;
    private static final int LOADED_DISTANCE = 0;

    /**
     * Tickets of this type are ordered by owner UUID and carry a 40-tick timeout.
     */
    private static final TicketType<UUID> TICKET =
            TicketType.create("firecontrolcompat_bomb", UUID::compareTo, 40);

    /** When the flight report was last logged. */
    private static long lastReport;

    private BombRackCompat() {
    }

    private static BlockEntity rackAt(final Level level, final BindingRef ref) {
        // Each lookup that throws or yields nothing falls through to the next. The sub-level
        // container is the last resort.
        if (level == null || ref == null) return null;
        // The reference itself first, then the sub-level positions, then the sub-level directly.
        try {
            final BlockEntity local = ref.resolve(level);
            if (local != null) return local;
        } catch (final RuntimeException | LinkageError ignored) {
        }
        try {
            final BlockEntity position = SubLevelPositions.blockEntity(level, ref.pos());
            if (position != null) return position;
        } catch (final RuntimeException | LinkageError ignored) {
        }
        return rackInSubLevel(level, ref);
    }

    private static BlockEntity rackInSubLevel(final Level realLevel, final BindingRef ref) {
        final java.util.UUID id = ref.subLevelId();
        if (id == null) return null;
        try {
            final dev.ryanhcode.sable.api.sublevel.SubLevelContainer container =
                    dev.ryanhcode.sable.api.sublevel.SubLevelContainer.getContainer(realLevel);
            final dev.ryanhcode.sable.sublevel.SubLevel sublevel = container.getSubLevel(id);
            // A sub-level that is removed, or has no level, counts as no block entity.
            if (sublevel == null || sublevel.isRemoved() || sublevel.getLevel() == null) return null;
            return sublevel.getLevel().getBlockEntity(ref.pos());
        } catch (final RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * One rack's block: from its block entity first, then from the sub-level positions, then from
     * the sub-level it is recorded in. Air counts as unreadable.
     */
    private static BlockState stateAt(final Level level, final BindingRef ref) {
        if (level == null || ref == null) return null;
        try {
            final BlockEntity tile = rackAt(level, ref);
            if (tile != null) return tile.getBlockState();
        } catch (final RuntimeException | LinkageError ignored) {
        }
        final BlockPos pos = ref.pos();
        try {
            final BlockState state = SubLevelPositions.blockState(level, pos);
            // Air at this step is taken to mean the position was read in the wrong level, so the
            // sub-level is still consulted.
            if (state != null && !state.isAir()) return state;
        } catch (final RuntimeException | LinkageError ignored) {
        }
        final UUID id = ref.subLevelId();
        if (id == null) return null;
        try {
            final SubLevel sublevel = SubLevelContainer.getContainer(level).getSubLevel(id);
            if (sublevel == null || sublevel.isRemoved() || sublevel.getLevel() == null) return null;
            final BlockState state = sublevel.getLevel().getBlockState(pos);
            if (state == null || state.isAir()) return null;
            return state;
        } catch (final RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * A one-line description of each rack for diagnostics: the recorded block, the block read now,
     * its position and its first round.
     */
    public static String describeRacks(final Level level, final List<BindingRef> racks) {
        if (racks == null || racks.isEmpty()) return "-";
        final StringBuilder builder = new StringBuilder();
        for (final BindingRef rack : racks) {
            if (builder.length() > 0) builder.append(',');
            final BlockEntity tile = rackAt(level, rack);
            final BlockState state = stateAt(level, rack);
            final ResourceLocation id =
                    state == null ? null : BuiltInRegistries.BLOCK.getKey(state.getBlock());
            // Each entry reads recorded>current@x, y, z[round]. For example, bombrack>rack@10, 64,
            // -3[-] is a rack recorded as loaded that now reads as empty.
            builder.append(recordedBlock(rack)).append('>');
            builder.append(id == null ? "unreadable" : id.getPath());
            builder.append('@').append(rack.pos().toShortString());
            builder.append('[').append(roundIn(tile)).append(']');
        }
        return builder.toString();
    }

    /** Mixed laser missile racks; {@code mixedrack} is their empty form. */
    private static final Set<ResourceLocation> LASER_RACKS = Set.of(
            id("mixedrack"),
            id("mixedracklasermissile_1"),
            id("mixedracklasermissile_2"),
            id("mixedracklasermissile_3"),
            id("mixedracklasermissile_4"),
            id("mixedracklasermissilesecond_1"),
            id("mixedracklasermissilesecond_2"),
            id("mixedracklasermissilesecond_3"),
            id("mixedracklasermissilesecond_4"));

    public static boolean isBombRack(final BlockState state) {
        return state != null && isBombRackId(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    public static boolean isBombRack(final Level level, final BindingRef ref) {
        return isBombRack(stateAt(level, ref));
    }

    public static boolean isBombRackId(final ResourceLocation blockId) {
        return blockId != null
                && NS.equals(blockId.getNamespace())
                && (SPECS.containsKey(blockId)
                || EMPTY_RACKS.contains(blockId)
                || LASER_RACKS.contains(blockId));
    }

    public static boolean isLaserRack(final BlockState state) {
        return state != null && LASER_RACKS.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    public static boolean isLoadedLaserRackId(final ResourceLocation blockId) {
        // mixedrack is the empty form, so it counts as a laser rack but never as a loaded one.
        return blockId != null && LASER_RACKS.contains(blockId) && !id("mixedrack").equals(blockId);
    }

    public static boolean isLoadedLaserRack(final Level level, final BindingRef rack) {
        return isLoadedLaserRackId(blockId(level, rack));
    }

    /**
     * @param blockId the rack's block id, as returned by {@link #blockId(Level, BindingRef)}.
     */
    public static boolean isLoadedBombRackId(final ResourceLocation blockId) {
        // This checks SPECS only. isLoadedBombRack also resolves LOADED_FORMS, so the two can
        // disagree for those other forms.
        return blockId != null && SPECS.containsKey(blockId);
    }

    /** @return whether the rack maps to a spec this class can launch. */
    public static boolean isLoadedBombRack(final Level level, final BindingRef ref) {
        return specAt(stateAt(level, ref)) != null;
    }

    public static boolean needsGroundPoint(final Level level, final BindingRef ref) {
        final Spec spec = specAt(stateAt(level, ref));
        return spec != null && spec.groundPoint();
    }

    /** @return whether the entity is one of the rounds the racks drop. */
    public static boolean isBombEntity(final Entity entity) {
        return entity != null && bombIds().contains(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()));
    }

    private static String recordedBlock(final BindingRef ref) {
        try {
            final CompoundTag tag = ref.save();
            final String id = tag.contains("Block") ? tag.getString("Block") : "";
            if (id.isEmpty()) return "?";
            final int colon = id.indexOf(':');
            // The namespace is dropped. An id without a colon is shown whole.
            return colon < 0 ? id : id.substring(colon + 1);
        } catch (final RuntimeException | LinkageError ignored) {
            // Diagnostics must fail by losing the label, never by replacing the launcher's answer.
            return "?";
        }
    }

    /** The rack's first round, by item id and count. */
    private static String roundIn(final BlockEntity tile) {
        if (!(tile instanceof net.minecraft.world.Container rounds)) return "-";
        try {
            final int slots = rounds.getContainerSize();
            if (slots <= 0) return "-";
            // Only slot 0 is reported, whatever the container's size.
            final net.minecraft.world.item.ItemStack head = rounds.getItem(0);
            if (head == null || head.isEmpty()) return "-";
            final ResourceLocation item = BuiltInRegistries.ITEM.getKey(head.getItem());
            return item == null ? "?" : item.getPath() + "x" + head.getCount();
        } catch (final RuntimeException | LinkageError ignored) {
            return "?";
        }
    }

    private static ResourceLocation blockId(final Level level, final BindingRef ref) {
        final BlockState state = stateAt(level, ref);
        return state == null ? null : BuiltInRegistries.BLOCK.getKey(state.getBlock());
    }

    /** Other block paths that resolve to a loaded rack's spec, keyed to that rack's path. */
    private static final Map<String, String> LOADED_FORMS = Map.ofEntries(
            Map.entry("highresistancebombblock", "highresistancebombrack"),
            Map.entry("clusterbombblock", "cluster_bombrack"),
            Map.entry("glidebombblock", "glidebombrack"),
            Map.entry("bomb", "bombrack"),
            Map.entry("fire_bomb", "fire_bombrack"),
            Map.entry("gasbomb", "gasbombrack"),
            Map.entry("earthpenetratorbomb", "earthpenetratorbombrack"),
            Map.entry("whitephosphorusbombblock", "whitephosphorusbombrack"),
            Map.entry("mediumbombblock", "medium_bombrack"),
            Map.entry("littlebombblock", "littilebombrack"));

    /** How far around the spot below a rack a launched round is searched for. */
    private static final double MUZZLE_SEARCH = 8.0;

    /** @return the spec for a rack block, directly or through its other form. */
    private static Spec specOf(final ResourceLocation blockId) {
        if (blockId == null) return null;
        final Spec spec = SPECS.get(blockId);
        if (spec != null) return spec;
        // Example: a block with path clusterbombblock resolves to the cluster_bombrack spec. Only
        // the path is used, so the namespace of an alias is not checked.
        final String form = LOADED_FORMS.get(blockId.getPath());
        return form == null ? null : SPECS.get(id(form));
    }

    /** @return the spec for the rack's real block, or {@code null} when it is not one of these racks. */
    private static Spec specAt(final BlockState state) {
        if (state == null) return null;
        final ResourceLocation block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return block == null ? null : specOf(block);
    }

    /**
     * Make the rack release a round through the pack's launch procedure.
     *
     * @return whether the launch fired.
     */
    public static boolean fire(final Level level, final BindingRef rack) {
        if (level == null || rack == null) return false;
        final BlockState racks = stateAt(level, rack);
        // Laser racks are not in SPECS, so they are sent to their own procedure before the spec
        // lookup. That includes the empty mixedrack, which isLaserRack also accepts. The launch
        // runs in the level that the position resolves to.
        if (isLaserRack(racks)) {
            if (!(SubLevelPositions.level(level, rack.pos()) instanceof final ServerLevel server)) return false;
            final boolean released = runProcedure("MixedracklasermissilefireProcedure", server, rack.pos());
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] laser 4-rack launch rack={} released={}", rack.pos(), released);
            return released;
        }
        final Spec spec = specAt(racks);
        if (spec == null) return false;
        final BlockPos pos = rack.pos();
        final BlockEntity card = rackAt(level, rack);
        // The block entity's own level when it has one, otherwise the level the position resolves to.
        final Level world = card != null && card.getLevel() != null ? card.getLevel() : SubLevelPositions.level(level, pos);
        if (!(world instanceof final ServerLevel server)) return false;
        // The target must be written onto the rack before the procedure runs, because the glide
        // path reads it back from the rack's persistent data through claimMathRelease while the
        // procedure is still executing.
        if (spec.groundPoint()) {
            if (card != null) {
                aimTheRack(server, pos, card);
            } else {
                FireControlCompat.LOGGER.info(
                        "[firecontrolcompat] bomb rack {} steers to a point but has no block entity to write it on", pos);
            }
        }
        // The pending launch is recorded before the procedure runs, so a round that spawns while
        // the procedure is running already has a launch to be matched to. It must also come after
        // aiming, since it does not depend on the aim. It expires PICKUP_TICKS game ticks from
        // now.
        rememberPending(server, rack, pos);
        // Glide racks hand their ground point to the round through claimMathRelease while the procedure runs.
        final boolean gliding = spec.name() != null && spec.name().contains("滑翔");
        if (gliding) beginMathRelease(server, pos);
        final boolean spawned;
        // The finally clears the thread-local even when the launch throws. Without it, a later
        // round spawning on this thread would still be matched to this rack's target.
        try {
            spawned = spec.special()
                    ? launchNuclear(server, pos, racks)
                    : runProcedure(spec.procedure(), server, pos);
        } finally {
            if (gliding) endMathRelease();
        }
        // A failed launch drops every pending entry at this position, including any older one that
        // was still waiting.
        if (!spawned) {
            forgetPending(pos);
            return false;
        }
        FireControlCompat.LOGGER.info(
                "[firecontrolcompat] bomb rack released rack={} kind={}", pos, spec.name());
        return true;
    }

    /** Runs the procedure class's static {@code execute(level, x, y, z)}, looked up once by name. */
    private static boolean runProcedure(
            final String procedure,
            final ServerLevel server,
            final BlockPos pos) {
        if (procedure == null) return false;
        // A failed lookup is cached as an empty Optional, so a missing class or method is reported
        // on each fire but is resolved only once.
        final Optional<Method> method = PROCEDURES.computeIfAbsent(procedure, name -> {
            try {
                // Only the simple class name is kept in each Spec. The package prefix is joined
                // here.
                final Class<?> clazz = Class.forName("net.mcreator.myfirstmod.procedures." + name);
                for (final Method candidate : clazz.getMethods()) {
                    // The first public method named execute with four parameters is taken.
                    // Class.getMethods returns methods in no fixed order, so if several overloads
                    // match, the one chosen is not defined.
                    if ("execute".equals(candidate.getName()) && candidate.getParameterCount() == 4) {
                        return Optional.of(candidate);
                    }
                }
                return Optional.<Method>empty();
            } catch (final LinkageError | ReflectiveOperationException ignored) {
                return Optional.<Method>empty();
            }
        });
        if (method.isEmpty()) {
            FireControlCompat.LOGGER.warn("[firecontrolcompat] bomb launch {} is missing", procedure);
            return false;
        }
        try {
            method.get()
                    .invoke(null, server, (double) pos.getX(), (double) pos.getY(), (double) pos.getZ());
            // True only means the procedure returned without throwing. It does not prove that a
            // round appeared. The round is caught separately through the pending launch.
            return true;
        } catch (final RuntimeException | LinkageError | ReflectiveOperationException error) {
            FireControlCompat.LOGGER.warn("[firecontrolcompat] bomb launch {} failed", procedure, error);
            return false;
        }
    }

    /**
     * The nuclear rack has no launch procedure here: spawn the round directly and replace the rack
     * with its empty form.
     */
    private static boolean launchNuclear(final ServerLevel server, final BlockPos pos, final BlockState racks) {
        // The empty form is resolved before anything is spawned. A rack with no registered empty
        // form therefore never releases a round that it cannot then replace.
        final BlockState empty = emptyState(racks);
        if (empty == null) return false;
        final Vec3 muzzle = muzzleOf(server, pos, racks);
        final EntityType<?> nuke = BuiltInRegistries.ENTITY_TYPE.get(id("nuclearbombtanshe"));
        final Entity round = nuke.create(server);
        if (round == null) return false;
        round.setPos(muzzle.x, muzzle.y, muzzle.z);
        server.addFreshEntity(round);
        // Flag 3 sends a block update to neighbours and syncs the change to clients. The rack
        // becomes its empty form only after the round has been added.
        server.setBlock(pos, empty, 3);
        return true;
    }

    /**
     * The empty rack that replaces a loaded one, carrying over every property the two share.
     */
    private static BlockState emptyState(final BlockState racks) {
        // Any block path starting with "mixed" empties to mixedbombrack. Everything else empties
        // to rack.
        final ResourceLocation emptyId = isMixed(racks) ? id("mixedbombrack") : id("rack");
        // BuiltInRegistries.BLOCK defaults to air for an unknown id. Air here therefore means the
        // empty form is not registered, and the launch is refused.
        BlockState empty = BuiltInRegistries.BLOCK.get(emptyId).defaultBlockState();
        if (empty == null || empty.isAir()) return null;
        for (final net.minecraft.world.level.block.state.properties.Property<?> property : racks.getProperties()) {
            final net.minecraft.world.level.block.state.properties.Property<?> match =
                    empty.getBlock().getStateDefinition().getProperty(property.getName());
            if (match == null) continue;
            // Properties are matched by name only. A loaded rack's facing carries over when the
            // empty block has a property of the same name, and anything else keeps the empty
            // block's default.
            empty = copyProperty(empty, match, racks.getValue(property));
        }
        return empty;
    }

    private static <T extends Comparable<T>> BlockState copyProperty(
            final BlockState state, final net.minecraft.world.level.block.state.properties.Property<T> property, final Comparable<?> value) {
        // A value of the wrong class, or a property the state lacks, leaves the state unchanged
        // instead of throwing.
        if (value == null || !property.getValueClass().isInstance(value) || !state.hasProperty(property)) {
            return state;
        }
        return state.setValue(property, property.getValueClass().cast(value));
    }

    private static boolean isMixed(final BlockState state) {
        final ResourceLocation block = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return block != null && block.getPath().startsWith("mixed");
    }

    /** Where a directly spawned round appears: below the rack, pushed out along its facing when it has one. */
    private static Vec3 muzzleOf(final Level level, final BlockPos pos, final BlockState racks) {
        if (racks.hasProperty(BlockStateProperties.FACING)) {
            final Direction facing = racks.getValue(BlockStateProperties.FACING);
            // Example: a rack at (10, 64, 10) facing north (step z = -1) spawns at (10.5, 62.0,
            // 9.9). Facing down, it spawns at (10.5, 61.4, 10.5).
            return new Vec3(
                    pos.getX() + 0.5 + facing.getStepX() * MUZZLE_FORWARD,
                    pos.getY() - MUZZLE_DROP + facing.getStepY() * MUZZLE_FORWARD,
                    pos.getZ() + 0.5 + facing.getStepZ() * MUZZLE_FORWARD);
        }
        return new Vec3(pos.getX() + 0.5, pos.getY() - MUZZLE_DROP, pos.getZ() + 0.5);
    }

    /**
     * Point a rack at the controller's ground point: coordinate mode on, and the point written as
     * {@code target_x/y/z} in the rack's persistent data.
     */
    private static void aimTheRack(final ServerLevel server, final BlockPos pos, final BlockEntity card) {
        final Vec3 target = groundPointOf(server, pos);
        if (target == null) return;
        // The flag and the coordinates are what the glide path reads back from this block entity.
        // setChanged marks the block entity so the change is saved.
        final CompoundTag data = card.getPersistentData();
        data.putBoolean(TARGET_MODE, true);
        data.putDouble("target_x", target.x);
        data.putDouble("target_y", target.y);
        data.putDouble("target_z", target.z);
        card.setChanged();
    }

    /**
     * Write the controller's ground point onto a rail the same way a bomb rack is aimed.
     *
     * @return whether a point was written.
     */
    public static boolean aimRackLikeABomb(final Level level, final BlockPos pos) {
        if (level instanceof final ServerLevel server && pos != null) {
            final BlockEntity card = server.getBlockEntity(pos);
            if (card == null) return false;
            final Vec3 target = groundPointOf(server, pos);
            if (target == null) {
                FireControlCompat.LOGGER.info(
                        "[firecontrolcompat] rail aim: no point held rail={}", pos);
                return false;
            }
            final CompoundTag data = card.getPersistentData();
            data.putBoolean(TARGET_MODE, true);
            data.putDouble("target_x", target.x);
            data.putDouble("target_y", target.y);
            data.putDouble("target_z", target.z);
            card.setChanged();
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] rail aim written rail={} point={}", pos, target);
            return true;
        }
        return false;
    }

    /** @return the ground point of the controller this rack is bound to, or {@code null} when it holds none. */
    public static Vec3 groundPointOf(final ServerLevel server, final BlockPos pos) {
        final BlockEntity card = server.getBlockEntity(pos);
        if (card == null) return null;
        for (final StabilizerControllerBlockEntity controller :
                com.hooya.stabilizedturret.content.controller.ControllerTracker.loadedControllers()) {
            if (controller == null || controller.getLevel() == null) continue;
            for (final BindingRef rack : controller.getAircraftMissileRacks()) {
                // A binding matches either by resolving to this very block-entity instance or by
                // position.
                if (rack.resolve(controller.getLevel()) != card && !rack.matches(server, pos)) continue;
                final Vec3 marker = StrikePoints.pointOf(controller);
                // A strike point takes precedence over the pod snapshot. The first matching
                // binding decides the answer, even when it yields null.
                if (marker != null) return marker;
                final StabilizerControllerBlockEntity.GroundTargetSnapshot snapshot =
                        controller.getAirToGroundTargetSnapshot();
                return snapshot == null ? null : snapshot.center();
            }
        }
        return null;
    }

    /** Whether the controller holds a strike point or a ground-target snapshot with a center. */
    public static boolean hasGroundPoint(final StabilizerControllerBlockEntity controller) {
        if (controller == null) return false;
        // Unlike hasPodLock, a strike point on its own is enough here.
        if (StrikePoints.pointOf(controller) != null) return true;
        final StabilizerControllerBlockEntity.GroundTargetSnapshot snapshot =
                controller.getAirToGroundTargetSnapshot();
        return snapshot != null && snapshot.center() != null;
    }

    /** The display name of the controller's air-to-ground slot, or {@code null} when none applies. */
    public static String airToGroundSlotName(final Level level, final List<BindingRef> racks) {
        return airToGroundSlotName(level, racks, null);
    }

    /**
     * The display name of the controller's air-to-ground slot.
     *
     * @param selector the controller position whose selection decides the name, or {@code null} to
     * name the racks as a whole
     */
    public static String airToGroundSlotName(final Level level, final List<BindingRef> racks, final BlockPos selector) {
        if (level == null || racks == null || racks.isEmpty()) return null;
        try {
            if (selector != null) {
                final List<BindingRef> chosen = selectedRacks(level, selector, racks);
                // The selected racks are named from the first of them. When that rack has neither
                // a cruise label nor a spec, the name falls back to naming all the racks.
                if (!chosen.isEmpty()) {
                    final BindingRef first = chosen.get(0);
                    if (CruiseMissileRackCompat.isCruiseRack(level, first)) return CRUISE_LABEL;
                    final Spec spec = specOf(blockId(level, first));
                    if (spec != null) return spec.name();
                }
            }
            return airToGroundSlotNameOf(level, racks);
        } catch (final RuntimeException | LinkageError e) {
            FireControlCompat.LOGGER.debug("[firecontrolcompat] bomb rack name lookup failed", e);
            return null;
        }
    }

    private static String airToGroundSlotNameOf(final Level level, final List<BindingRef> racks) {
        boolean cruise = false;
        boolean bomb = false;
        String single = null;
        final LinkedHashSet<String> names = new LinkedHashSet<>();
        for (final BindingRef rack : racks) {
            // Cruise takes precedence. One cruise rack anywhere in the list names the slot with
            // CRUISE_LABEL, whatever else is bound.
            if (CruiseMissileRackCompat.isCruiseRack(level, rack)) {
                cruise = true;
                continue;
            }
            final ResourceLocation id = blockId(level, rack);
            // SPECS is read directly, so racks in a LOADED_FORMS alias form do not count as bombs
            // here.
            final Spec spec = id == null ? null : SPECS.get(id);
            if (spec != null) {
                bomb = true;
                if (single == null) single = spec.name();
                names.add(spec.name());
                continue;
            }
            // A bomb rack without a spec of its own.
            if (isBombRack(level, rack)) {
                bomb = true;
                continue;
            }
            // Any other direct air-to-ground weapon leaves the slot unnamed here.
            if (MianbaoAircraftCompat.weaponAt(level, rack) == MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT) {
                // Any other direct air-to-ground weapon leaves the slot unnamed, even after bombs
                // have been seen.
                return null;
            }
        }
        if (cruise) return CRUISE_LABEL;
        if (names.size() > 1) {
            final StringBuilder joined = new StringBuilder();
            for (final String name : names) {
                if (joined.length() > 0) joined.append(" + ");
                joined.append(name);
            }
            return joined.toString();
        }
        // single is the first spec name seen. Bombs found only through isBombRack leave it null.
        return bomb ? single : null;
    }

    private static void rememberPending(
            final ServerLevel server,
            final BindingRef rack,
            final BlockPos pos) {
        synchronized (PENDING) {
            PENDING.add(
                    new Pending(
                            server,
                            rack,
                            pos.immutable(),
                            server.getGameTime() + PICKUP_TICKS));
        }
    }

    private static void forgetPending(final BlockPos pos) {
        synchronized (PENDING) {
            // Every pending entry at this position is removed, not just the most recent one.
            PENDING.removeIf(pending -> pending.pos.equals(pos));
        }
    }

    /** Once a tick: catch launched rounds, keep rounds in flight loaded, and report them. */
    public static void tick() {
        collectLaunchedRounds();
        flyRounds();
        reportFlight();
    }

    /** Tries to catch each pending launch's round; drops launches that were caught or have expired. */
    private static void collectLaunchedRounds() {
        final List<Pending> pending;
        synchronized (PENDING) {
            if (PENDING.isEmpty()) return;
            // The entries are copied under the lock and then processed outside it. Claiming can
            // log and touch entities, and adopt may take the lock meanwhile.
            pending = List.copyOf(PENDING);
        }
        for (final Pending attempt : pending) {
            final Level world = attempt.level;
            // A launch whose level is null can never be searched, so it is retired at once.
            boolean retire = world == null;
            if (!retire) {
                if (claimNearest(world, attempt)) {
                    retire = true;
                } else {
                    // Example: a launch recorded at game time 1000 has until = 1010. It is still
                    // tried at tick 1010 and dropped on the first tick after that.
                    retire = world.getGameTime() > attempt.until;
                }
            }
            if (retire) {
                synchronized (PENDING) {
                    PENDING.remove(attempt);
                }
            }
        }
    }

    /** Claims the bomb nearest to the spot below the rack that launched. */
    private static boolean claimNearest(final Level level, final Pending pending) {
        // This is the same spot that adopt measures from. atCenterOf adds 0.5 to y, so a rack at y
        // = 64 is searched around y = 62.5, half a block above the direct-spawn height.
        final Vec3 spawn = Vec3.atCenterOf(pending.pos).add(0.0, -MUZZLE_DROP, 0.0);
        final AABB search = new AABB(spawn, spawn).inflate(MUZZLE_SEARCH);
        Entity nearest = null;
        // The search box is a cube inflated by 8. This limit trims it to a sphere of radius 8,
        // since 64 is 8 squared, so corner entities of the box are never taken.
        double nearestDistance = MUZZLE_SEARCH * MUZZLE_SEARCH;
        for (final Entity candidate : level.getEntitiesOfClass(Entity.class, search)) {
            if (!isBombEntity(candidate)) continue;
            final double distance = candidate.position().distanceToSqr(spawn);
            // With <=, an exact tie goes to the entity listed later.
            if (distance <= nearestDistance) {
                nearestDistance = distance;
                nearest = candidate;
            }
        }
        if (nearest == null) return false;
        pending.claimed = true;
        claim(nearest, pending.rack, "rack");
        return true;
    }

    /**
     * Claims a newly spawned bomb for an unclaimed pending launch nearby, unless the bomb was
     * already claimed.
     */
    public static void adopt(final Entity bomb) {
        if (bomb == null || !isBombEntity(bomb)) return;
        // A round that already carries the claim marker is never adopted a second time.
        if (bomb.getPersistentData().getBoolean(CLAIM)) return;
        final Vec3 position = bomb.position();
        Pending from = null;
        synchronized (PENDING) {
            // The first unclaimed launch in recording order within range wins, not the nearest
            // one. Two racks firing together may therefore swap rounds.
            for (final Pending pending : PENDING) {
                if (pending.claimed) continue;
                if (position.distanceToSqr(Vec3.atCenterOf(pending.pos).add(0.0, -MUZZLE_DROP, 0.0))
                        <= CLAIM_SEARCH * CLAIM_SEARCH) {
                    pending.claimed = true;
                    from = pending;
                    break;
                }
            }
        }
        if (from != null) {
            claim(bomb, from.rack, "rack-spawn");
        }
    }

    private static void claim(final Entity bomb, final BindingRef rack, final String via) {
        if (bomb == null) return;
        // Marked on the entity so the same round is not adopted again.
        try {
            // The marker lives in the entity's persistent data. That lets adopt recognise the
            // round again regardless of which Pending caught it.
            bomb.getPersistentData().putBoolean(CLAIM, true);
        } catch (final Throwable ignored) {
        }
        inheritCarrierVelocity(bomb, rack);
        synchronized (FLYING) {
            FLYING.add(bomb);
        }
        FireControlCompat.LOGGER.info("[firecontrolcompat] bomb caught via {} type={} pos={}", via,
                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(bomb.getType()),
                bomb.position());
    }

    /** Intentionally does nothing: the round keeps the velocity its launch gave it. */
    private static void inheritCarrierVelocity(final Entity bomb, final BindingRef rack) {
    }

    /** Logs the pack entities around a rack right after it fired. */
    private static void reportSpawned(final Level level, final BindingRef rack) {
        try {
            final Vec3 center = Vec3.atCenterOf(rack.pos());
            final java.util.List<Entity> near = level.getEntities(
                    (Entity) null,
                    new net.minecraft.world.phys.AABB(center, center).inflate(10.0),
                    e -> e != null
                            && NS.equals(
                            net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                                    .getKey(e.getType()).getNamespace()));
            final StringBuilder types = new StringBuilder();
            for (final Entity e : near) {
                if (types.length() > 0) types.append(", ");
                types.append(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                        .getKey(e.getType()).getPath());
            }
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] spawned near rack={} count={} types=[{}]",
                    rack.pos(), near.size(), types);
        } catch (final RuntimeException | LinkageError ignored) {
        }
    }

    /** The glide rack whose launch procedure is running on this thread. */
    private static final ThreadLocal<MathRelease> MATH_RELEASE = new ThreadLocal<>();

    private record MathRelease(ServerLevel server, BlockPos pos) {
    }

    private static void beginMathRelease(final ServerLevel server, final BlockPos pos) {
        MATH_RELEASE.set(new MathRelease(server, pos));
    }

    private static void endMathRelease() {
        MATH_RELEASE.remove();
    }

    /**
     * While a glide rack's launch procedure runs, copies the rack's coordinate-mode target onto a
     * round that spawns near it.
     *
     * @return the target written onto the round, or {@code null} when nothing was written.
     */
    public static Vec3 claimMathRelease(final Level level, final Entity round) {
        if (level == null || round == null) return null;
        // The value is set only by fire() around a glide launch, on the thread running the
        // procedure. Any other caller or thread gets null and writes nothing.
        final MathRelease math = MATH_RELEASE.get();
        if (math == null || math.pos() == null) return null;
        try {
            BlockEntity card = math.server() == null ? null : math.server().getBlockEntity(math.pos());
            if (card == null) {
                card = SubLevelPositions.blockEntity(level, math.pos());
            }
            if (card == null) return null;
            final Vec3 rackCenter = Vec3.atCenterOf(math.pos());
            // 64 is 8 blocks squared. A round spawning farther than 8 blocks from the rack's
            // center is not given this rack's target.
            if (round.position().distanceToSqr(rackCenter) > 64.0) return null;
            final CompoundTag data = card.getPersistentData();
            if (!data.getBoolean(TARGET_MODE)) return null;
            // CompoundTag.getDouble returns 0.0 for a missing key. A missing target therefore
            // reads as the origin and is rejected below. A real target at the exact origin is
            // rejected too.
            final Vec3 target = new Vec3(data.getDouble("target_x"), data.getDouble("target_y"),
                    data.getDouble("target_z"));
            // A non-finite or origin target means none was written.
            if (!Double.isFinite(target.x) || !Double.isFinite(target.y) || !Double.isFinite(target.z)
                    || Math.abs(target.x) < 1e-06 && Math.abs(target.y) < 1e-06 && Math.abs(target.z) < 1e-06) {
                return null;
            }
            final CompoundTag roundData = round.getPersistentData();
            roundData.putBoolean(TARGET_MODE, true);
            roundData.putDouble("target_x", target.x);
            roundData.putDouble("target_y", target.y);
            roundData.putDouble("target_z", target.z);
            roundData.remove("firecontrolcompat:math_bomb_world");
            FireControlCompat.LOGGER.info("[firecontrolcompat] math-guided: bomb aim rack={} target={} bomb={}",
                    math.pos().toShortString(), target, round.getType());
            return target;
        } catch (final RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * A round counts as high-drag purely by its entity path containing "highresistance".
     */
    private static boolean isHighDrag(final Entity round) {
        final ResourceLocation type = BuiltInRegistries.ENTITY_TYPE.getKey(round.getType());
        return type != null && type.getPath().contains("highresistance");
    }

    /** The other form whose loaded rack is this path, or {@code null}. */
    private static String emptyFormOf(final String loadedPath) {
        // With several keys mapping to the same rack, whichever the map yields first would win.
        // Map.ofEntries has no defined iteration order.
        for (final Map.Entry<String, String> entry : LOADED_FORMS.entrySet()) {
            if (entry.getValue().equals(loadedPath)) return entry.getKey();
        }
        return null;
    }

    /**
     * When an entity holding a bomb item uses a loaded rack, turns the rack into its other form so a
     * different round can be loaded, giving a non-creative player back the round it held.
     *
     * @return whether the rack was swapped.
     */
    public static boolean swapLoadedRound(final LevelAccessor accessor, final BlockPos pos, final Entity entity) {
        if (!(accessor instanceof final Level level) || pos == null || entity == null) return false;
        final BlockState state = level.getBlockState(pos);
        final ResourceLocation rackId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (specOf(rackId) == null || rackId == null) return false;
        final ItemStack held = entity instanceof final LivingEntity living ? living.getMainHandItem() : ItemStack.EMPTY;
        final ResourceLocation heldId = held.isEmpty() ? null : BuiltInRegistries.ITEM.getKey(held.getItem());
        // The item held must come from the pack's namespace and have "bomb" in its path. An empty
        // hand or a non-living entity never swaps.
        if (heldId == null || !NS.equals(heldId.getNamespace()) || !heldId.getPath().contains("bomb")) return false;
        // This is a reverse lookup in LOADED_FORMS. Example: bombrack maps back to bomb. Racks
        // that appear only in SPECS, such as the JDAM ones, have no other form and are never
        // swapped.
        final String emptyPath = emptyFormOf(rackId.getPath());
        if (emptyPath == null || emptyPath.equals(rackId.getPath())) return false;
        // Only a non-creative player gets the round back. It goes into the inventory, or is
        // dropped at the player when the inventory is full.
        if (entity instanceof final Player player && !player.isCreative()) {
            final ItemStack returned = new ItemStack(rackItemOf(rackId));
            if (!returned.isEmpty() && !player.getInventory().add(returned)) {
                player.drop(returned, false);
            }
        }
        // The other form is placed in its default state, so unlike emptyState, no properties carry
        // over.
        level.setBlockAndUpdate(pos, BuiltInRegistries.BLOCK
                .get(ResourceLocation.fromNamespaceAndPath(rackId.getNamespace(), emptyPath)).defaultBlockState());
        FireControlCompat.LOGGER.info("[firecontrolcompat] rack {} emptied for a swap to {}",
                rackId.getPath(), heldId.getPath());
        return true;
    }

    /** The bomb item a loaded rack carries, chosen by the rack's path prefix. */
    private static Item rackItemOf(final ResourceLocation rackId) {
        final String path = rackId.getPath();
        final String item;
        // Prefixes are tested in this order and the first match wins. Both the littile and little
        // spellings map to littlebomb, and any unmatched path gives the plain bomb item.
        if (path.startsWith("highresistance")) {
            item = "highresistancebomb";
        } else if (path.startsWith("cluster")) {
            item = "clusterbomb";
        } else if (path.startsWith("glide")) {
            item = "glidebomb";
        } else if (path.startsWith("earthpenetrator")) {
            item = "earthpenetratorbomb";
        } else if (path.startsWith("whitephosphorus")) {
            item = "whitephosphorusbomb";
        } else if (path.startsWith("medium")) {
            item = "mediumbomb";
        } else if (path.startsWith("littile") || path.startsWith("little")) {
            item = "littlebomb";
        } else if (path.startsWith("fire")) {
            item = "fire_bomb";
        } else if (path.startsWith("gas")) {
            item = "gasbomb";
        } else {
            item = "bomb";
        }
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath(rackId.getNamespace(), item));
    }

    /** Eases each falling round's horizontal speed and keeps its path loaded; forgets rounds that are gone. */
    private static void flyRounds() {
        final List<Entity> rounds;
        synchronized (FLYING) {
            if (FLYING.isEmpty()) return;
            // FLYING is copied under its lock, so rounds can be removed from the set inside the
            // loop without disturbing the iteration.
            rounds = new ArrayList<>(FLYING);
        }
        for (final Entity round : rounds) {
            final Vec3 motion = round.getDeltaMovement();
            // The speed is only eased while the round is falling and still moving sideways. The
            // factor is above 1, so horizontal speed grows each tick. Over 20 ticks, 1.02 gives
            // about 1.49 times the speed and 1.003 gives about 1.06 times.
            if (motion.y < 0.0 && motion.horizontalDistanceSqr() > 1e-06) {
                final double ease = isHighDrag(round) ? HIGH_DRAG_DRAG_EASE : BOMB_DRAG_EASE;
                round.setDeltaMovement(motion.x * ease, motion.y, motion.z * ease);
            }
            if (round != null && !round.isRemoved() && round.isAlive()) {
                keepLoaded(round);
                MianbaoMissileCompat.advanceIfNativeTickMissed(round);
                continue;
            }
            synchronized (FLYING) {
                FLYING.remove(round);
            }
            // A round that is removed or dead gives up all its chunk tickets as it leaves the set.
            release(round);
        }
    }

    /** Keeps the chunks along a round's heading ticking and loaded. */
    private static void keepLoaded(final Entity round) {
        try {
            final ServerLevel root = MianbaoMissileCompat.getRootServerLevel(round);
            if (root == null) return;
            final UUID owner = round.getUUID();
            // Paths are keyed by the round's UUID, and that same UUID is the ticket owner.
            // release(Entity) finds the path the same way.
            final Path path = PATHS.computeIfAbsent(owner, unused -> new Path());
            // Tickets belong to one level's chunk source. When the round's root level changes, the
            // old level's tickets are removed before tickets are taken in the new one.
            if (path.level != root) {
                release(path);
                path.level = root;
            }
            path.owner = owner;
            final Vec3 position = MianbaoMissileCompat.getWorldPosition(round);
            final Vec3 velocity = MianbaoMissileCompat.getWorldVelocity(round);
            final Set<ChunkPos> ticking = new HashSet<>();
            ahead(ticking, position, velocity, TICKING_AHEAD);
            final Set<ChunkPos> loaded = new HashSet<>();
            ahead(loaded, position, velocity, LOADED_AHEAD);
            // Chunks near the round are held with region distance 2, and the longer stretch ahead
            // with distance 0. Each set is reconciled separately against what this path already
            // holds.
            hold(root, path.ticking, ticking, TICKING_DISTANCE, owner);
            hold(root, path.loaded, loaded, LOADED_DISTANCE, owner);
        } catch (final Throwable ignored) {
        }
    }

    /** Adds the chunk under the round and the chunks along its horizontal heading up to {@code distance}. */
    private static void ahead(final Set<ChunkPos> out, final Vec3 position, final Vec3 velocity, final double distance) {
        out.add(chunkOf(position.x, position.z));
        final double speed = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        // With no horizontal speed, or no distance, only the chunk under the round is held.
        if (!(speed > 0.0001 && distance > 0.0)) return;
        final double stepX = velocity.x / speed * PROBE_STEP;
        final double stepZ = velocity.z / speed * PROBE_STEP;
        double x = position.x;
        double z = position.z;
        // Example: velocity (3, 0, 4) gives speed 5 and a step of (4.8, 6.4). A distance of 24
        // takes probes at walked 0, 8 and 16, ending 24 blocks ahead. A distance of 160 takes 20
        // probes.
        for (double walked = 0.0; walked < distance; walked += PROBE_STEP) {
            x += stepX;
            z += stepZ;
            out.add(chunkOf(x, z));
        }
    }

    private static ChunkPos chunkOf(final double x, final double z) {
        // The value is floored before the shift, so negative coordinates fall into the right
        // chunk. Example: x = -0.5 floors to -1 and lands in chunk -1, not 0.
        return new ChunkPos(Mth.floor(x) >> 4, Mth.floor(z) >> 4);
    }

    /** Moves the tickets from the chunks held to the chunks wanted. */
    private static void hold(final ServerLevel level, final Set<ChunkPos> held, final Set<ChunkPos> wanted,
                             final int distance, final UUID owner) {
        // A ticket is removed when its chunk is no longer wanted. Every wanted chunk has its ticket
        // added again, which renews the timeout of a ticket that is already held.
        for (final ChunkPos pos : held) {
            if (!wanted.contains(pos)) {
                level.getChunkSource().removeRegionTicket(TICKET, pos, distance, owner, true);
            }
        }
        for (final ChunkPos pos : wanted) {
            level.getChunkSource().addRegionTicket(TICKET, pos, distance, owner, true);
        }
        // After this call, held mirrors wanted, which is the set the next call will diff against.
        held.clear();
        held.addAll(wanted);
    }

    private static void release(final Entity round) {
        if (round == null) return;
        release(PATHS.remove(round.getUUID()));
    }

    private static void release(final Path path) {
        // A path that never took a ticket, or was already released, has no level and is skipped.
        if (path == null || path.level == null || path.owner == null) return;
        try {
            for (final ChunkPos pos : path.ticking) {
                path.level.getChunkSource().removeRegionTicket(TICKET, pos, TICKING_DISTANCE, path.owner, true);
            }
            for (final ChunkPos pos : path.loaded) {
                path.level.getChunkSource().removeRegionTicket(TICKET, pos, LOADED_DISTANCE, path.owner, true);
            }
        } catch (final Throwable ignored) {
        }
        path.ticking.clear();
        path.loaded.clear();
        // Clearing the level makes a second release a no-op.
        path.level = null;
    }

    /** At most once a second, logs the rounds in flight with the first three described. */
    private static void reportFlight() {
        // The report is throttled by wall-clock time, not game ticks, so its rate does not change
        // with the tick rate.
        final long now = System.currentTimeMillis();
        if (now - lastReport < 1000L) return;
        lastReport = now;
        int rounds = 0;
        final StringBuilder line = new StringBuilder();
        synchronized (FLYING) {
            for (final Entity round : FLYING) {
                // rounds counts every live round, but only the first three are described. Example:
                // with five in flight the line reads rounds=5 followed by three descriptions.
                if (round == null || round.isRemoved() || ++rounds > 3) continue;
                final Vec3 position = MianbaoMissileCompat.getWorldPosition(round);
                final Vec3 velocity = MianbaoMissileCompat.getWorldVelocity(round);
                if (rounds > 1) line.append(' ');
                line.append(BuiltInRegistries.ENTITY_TYPE.getKey(round.getType()).getPath()).append('(')
                        .append((int) position.x).append(',').append((int) position.y).append(',')
                        .append((int) position.z).append(" age=").append(round.tickCount).append(" speed=")
                        .append(Math.round(velocity.length() * 100.0) / 100.0).append(')');
            }
        }
        if (rounds > 0) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] bomb flight rounds={} {}", rounds, line);
        }
    }
}
