/*
 * Loads torpedo decoys one at a time into a launcher block and fires them out again as
 * projectiles. The round count is kept in two places: the block variant itself (a bare block for
 * empty, or a numbered sibling for one to six rounds) and a per-position tally in world saved
 * data. tryFire needs both to be positive. tryLoad and tryFire each decode the block with read,
 * swap to the neighbouring variant through filled, which carries shared state such as facing
 * across, and then adjust the Magazine tally by one. Only the server changes blocks, inventories
 * or saved data.
 */
package com.cytalix.firecontrolcompat.underwater;

import com.cytalix.firecontrolcompat.sonar.SonarLog;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/** 鱼雷干扰弹发射架。 */
public final class TorpedoDecoyLauncher {

    /**
     * Only blocks registered under this namespace are decoded by read and looked up by blockOf.
     */
    private static final String NAMESPACE = "mianbaos_modernwarfare";
    // 发射架的两种外观方块族。
    private static final String EMPTY = "antimangrenade";
    private static final String GREEN = "antimangrenadelvse";
    /**
     * Launcher capacity: read rejects numeric suffixes above it, and tryLoad refuses once the
     * block shows this many rounds.
     */
    private static final int DRUM = 6;
    /**
     * Spawn offset from the block centre along the facing; 0.6 from the centre puts the decoy 0.1
     * past the block face.
     */
    private static final double MUZZLE_DISTANCE = 0.6;
    /**
     * Passed to shoot as the velocity, with LAUNCH_SPREAD as the inaccuracy.
     */
    private static final float LAUNCH_SPEED = 1.2F;
    private static final float LAUNCH_SPREAD = 2.0F;
    private static final String LAUNCH_SOUND = "mianbaos_modernwarfare:antimangrenadelaunher";
    private static final String LOAD_SOUND = "block.candle.place";

    private TorpedoDecoyLauncher() {
    }

    /**
     * Needs the decoy item in the main hand and a launcher below capacity at the position. Once
     * those checks pass, the client returns true without changing anything. The server plays the
     * load sound, swaps to the next fuller variant, takes one decoy from the player and adds one
     * to the saved tally; for example, a block at 2 rounds becomes the _3 variant.
     */
    public static boolean tryLoad(final LevelAccessor world, final double x, final double y, final double z,
            final Entity entity) {
        if (!(world instanceof Level level) || entity == null) return false;
        if (held(entity).getItem() != TorpedoDecoy.TORPEDO_DECOY_ITEM.get()) return false;
        final BlockPos pos = BlockPos.containing(x, y, z);
        final BlockState state = level.getBlockState(pos);
        final Launcher launcher = read(state.getBlock());
        // read gives null for anything that is not a launcher block.
        if (launcher == null || launcher.rounds() >= DRUM) return false;
        if (level.isClientSide()) return true;
        play(level, pos, LOAD_SOUND);
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(pos, filled(state, launcher.rounds() + 1), 3);
        take(entity);
        Magazine.add(level, pos, 1);
        return true;
    }

    /**
     * Server-only. Firing is refused unless both the block variant and the saved tally show at
     * least one round, so a block showing rounds without a saved tally does not fire.
     */
    public static boolean tryFire(final LevelAccessor world, final double x, final double y, final double z) {
        if (!(world instanceof Level level) || level.isClientSide()) return false;
        final BlockPos pos = BlockPos.containing(x, y, z);
        final BlockState state = level.getBlockState(pos);
        final Launcher launcher = read(state.getBlock());
        if (launcher == null || launcher.rounds() <= 0 || Magazine.count(level, pos) <= 0) return false;
        play(level, pos, LAUNCH_SOUND);
        // The decoy is spawned before the block is swapped, so lob reads the facing from the
        // unchanged state.
        lob(level, pos, state);
        level.setBlock(pos, filled(state, launcher.rounds() - 1), 3);
        Magazine.add(level, pos, -1);
        return true;
    }

    /**
     * The decoy is launched along the facing plus one unit upward. Facing east, it spawns at the
     * centre plus 0.6 on x and is shot along (1, 1, 0), 45 degrees up. Facing up gives (0, 2, 0),
     * straight up.
     */
    private static void lob(final Level level, final BlockPos pos, final BlockState state) {
        final Direction facing = facing(state);
        final Vec3 muzzle = Vec3.atCenterOf(pos).add(
                facing.getStepX() * MUZZLE_DISTANCE,
                facing.getStepY() * MUZZLE_DISTANCE,
                facing.getStepZ() * MUZZLE_DISTANCE);
        final TorpedoDecoyEntity decoy = new TorpedoDecoyEntity(TorpedoDecoy.TORPEDO_DECOY.get(), level);
        decoy.setPos(muzzle.x, muzzle.y, muzzle.z);
        // 沿朝向发射并带一段向上的仰角，用于抛洒。
        decoy.shoot(facing.getStepX(), facing.getStepY() + 1.0, facing.getStepZ(), LAUNCH_SPEED, LAUNCH_SPREAD);
        level.addFreshEntity(decoy);
    }

    /**
     * Looks for a property named facing; blocks without one, or whose facing is not a direction
     * property, default to north.
     */
    private static Direction facing(final BlockState state) {
        if (state.getBlock().getStateDefinition().getProperty("facing") instanceof DirectionProperty property
                && state.hasProperty(property)) {
            return state.getValue(property);
        }
        return Direction.NORTH;
    }

    /**
     * Returns the same family's state for the given count. If the source is not a launcher, the
     * count is outside 0..6, or no such block is registered, the source is returned unchanged, so
     * callers never get null.
     */
    private static BlockState filled(final BlockState source, final int rounds) {
        final Launcher launcher = read(source.getBlock());
        if (launcher == null || rounds < 0 || rounds > DRUM) return source;
        final Block block = blockOf(launcher.family(), rounds);
        return block == null ? source : copyShared(source, block.defaultBlockState());
    }

    /**
     * Copies each property whose name exists on the target and whose value the target allows;
     * anything else keeps the target's default.
     */
    private static BlockState copyShared(final BlockState source, BlockState target) {
        for (var value : source.getValues().entrySet()) {
            Property<?> property = target.getBlock().getStateDefinition().getProperty(value.getKey().getName());
            if (property != null && value.getValue() != null
                    && property.getPossibleValues().contains(value.getValue())) {
                target = copyProperty(target, property, value.getValue());
            }
        }
        return target;
    }

    /**
     * The unchecked cast holds only because copyShared first checked that the value is one of the
     * property's possible values.
     */
    private static <T extends Comparable<T>> BlockState copyProperty(
            final BlockState state, final Property<T> property, final Comparable<?> value) {
        return state.setValue(property, (T) value);
    }

    /**
     * family is the bare block path; rounds runs 0..DRUM.
     */
    private record Launcher(String family, int rounds) {
    }

    /**
     * Decodes a launcher from its registry path: the bare family name means empty, and family_N
     * with N in 1..6 means N rounds. For example, family_4 gives 4, while family_0, family_7,
     * family_x or another namespace give null.
     */
    private static Launcher read(final Block block) {
        final ResourceLocation key = block == null ? null : BuiltInRegistries.BLOCK.getKey(block);
        if (key == null || !NAMESPACE.equals(key.getNamespace())) return null;
        final String path = key.getPath();
        final int separator = path.lastIndexOf('_');
        if (separator < 0) {
            return EMPTY.equals(path) || GREEN.equals(path) ? new Launcher(path, 0) : null;
        }
        final String family = path.substring(0, separator);
        if (!EMPTY.equals(family) && !GREEN.equals(family)) return null;
        try {
            final int rounds = Integer.parseInt(path.substring(separator + 1));
            return rounds > 0 && rounds <= DRUM ? new Launcher(family, rounds) : null;
        } catch (final NumberFormatException e) {
            return null;
        }
    }

    /**
     * Inverse of read: 0 maps to the bare family, anything else to family_N. The block registry
     * returns air for unknown ids, so air becomes null.
     */
    private static Block blockOf(final String family, final int rounds) {
        final String path = rounds == 0 ? family : family + "_" + rounds;
        final Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath(NAMESPACE, path));
        return block == Blocks.AIR ? null : block;
    }

    /**
     * Non-living entities hold nothing, so tryLoad rejects them.
     */
    private static ItemStack held(final Entity entity) {
        return entity instanceof LivingEntity living ? living.getMainHandItem() : ItemStack.EMPTY;
    }

    /** 从非创造模式玩家的背包里扣掉一枚干扰弹。 */
    private static void take(final Entity entity) {
        // Matching is by item only, and the crafting grid is passed as an extra container to clear
        // from; one item is removed in total.
        if (entity instanceof Player player && !player.getAbilities().instabuild) {
            final ItemStack decoy = new ItemStack(TorpedoDecoy.TORPEDO_DECOY_ITEM.get());
            player.getInventory().clearOrCountMatchingItems(stack -> decoy.getItem() == stack.getItem(), 1,
                    player.inventoryMenu.getCraftSlots());
        }
    }

    private static void play(final Level level, final BlockPos pos, final String soundId) {
        // Unregistered sound ids are skipped without failing the load or the shot.
        final SoundEvent sound = BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.parse(soundId));
        if (sound != null) {
            level.playSound(null, pos, sound, SoundSource.BLOCKS, 1.0F, 1.0F);
        }
    }

    /**
     * Saved tally of loaded rounds per launcher position. It is held on the overworld, so one map
     * covers every dimension, and the dimension in each key keeps positions apart.
     */
    private static final class Magazine extends SavedData {

        private static final String DATA_ID = "firecontrolcompat_decoy_magazines";
        private final Map<String, Integer> rounds = new HashMap<>();

        /**
         * Only positive counts are read back, which matches add never keeping a key at zero or
         * below.
         */
        static Magazine load(final CompoundTag tag, final HolderLookup.Provider registries) {
            final Magazine magazine = new Magazine();
            final CompoundTag values = tag.getCompound("rounds");
            for (String key : values.getAllKeys()) {
                final int count = values.getInt(key);
                if (count > 0) magazine.rounds.put(key, count);
            }
            return magazine;
        }

        @Override
        public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
            final CompoundTag values = new CompoundTag();
            rounds.forEach(values::putInt);
            tag.put("rounds", values);
            return tag;
        }

        static int count(final Level level, final BlockPos pos) {
            final Magazine magazine = of(level);
            return magazine == null ? 0 : magazine.rounds.getOrDefault(key(level, pos), 0);
        }

        /**
         * Adds delta and drops the key once the result is zero or less; for example, 1 plus -1
         * removes the entry. setDirty makes the change get written on the next save.
         */
        static void add(final Level level, final BlockPos pos, final int delta) {
            final Magazine magazine = of(level);
            if (magazine == null) return;
            final String key = key(level, pos);
            final int updated = magazine.rounds.getOrDefault(key, 0) + delta;
            if (updated <= 0) magazine.rounds.remove(key);
            else magazine.rounds.put(key, updated);
            magazine.setDirty();
        }

        /**
         * The key is a dimension id, "@", then the packed position. It uses the level
         * SonarLog.rootLevel returns, or this level when that is null.
         */
        private static String key(final Level level, final BlockPos pos) {
            final Level root = SonarLog.rootLevel(level);
            return String.valueOf((root == null ? level : root).dimension().location()) + "@" + pos.asLong();
        }

        /**
         * Returns null where getServer gives null, as on the client; count then reads 0 and add
         * does nothing.
         */
        private static Magazine of(final Level level) {
            final MinecraftServer server = level == null ? null : level.getServer();
            if (server == null) return null;
            return server.overworld().getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(Magazine::new, Magazine::load, null), DATA_ID);
        }
    }
}
