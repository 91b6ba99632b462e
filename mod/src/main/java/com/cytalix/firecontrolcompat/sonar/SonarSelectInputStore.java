/*
 * Keeps, for each stabilizer controller, the sonar selection settings: two frequency item halves
 * plus normal, advanced and wireless remote key strings. The public setters resolve a loaded
 * controller for the player and then go through edit, which reads the current Input via of,
 * applies a change, puts the result in the SavedData map and in the controller's mirror, and marks
 * the data dirty. setWireless and setWirelessPair also write the frequency halves to
 * SonarRedstonePair, so the halves are kept in two places on the controller. The SavedData comes
 * from the overworld's data storage when there is a server, and errors are turned into plain
 * inputs, null or false instead of being thrown.
 */
package com.cytalix.firecontrolcompat.sonar;

import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.DriveByWireCompat;
import com.hooya.stabilizedturret.content.controller.RemoteControllerCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.IffRadar;
import com.cytalix.firecontrolcompat.RadarNameStore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.UnaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-side persisted selector settings for a mounted sonar.
 *
 * <p>Entries live in overworld SavedData keyed by controller, and are mirrored into the
 * controller's persistent data on every edit. Reads prefer the SavedData index and fall back to
 * the block entity mirror, copying whichever side is missing.</p>
 */
public final class SonarSelectInputStore extends SavedData {
    /**
     * Name under which the SavedData is kept in the overworld's data storage.
     */
    public static final String DATA_ID = "firecontrolcompat_sonar_select_inputs";

    /**
     * Immutable settings for one controller; "" means an unset key and ItemStack.EMPTY an unbound
     * half.
     */
    public record Input(ItemStack first, ItemStack second, String normalKey, String advancedKey,
                        String wirelessKey) {
        /**
         * WIRELESS gives wirelessKey, ADVANCED gives advancedKey, and any other type, null
         * included, gives normalKey.
         */
        public String key(RemoteControllerCompat.Type type) {
            if (type == RemoteControllerCompat.Type.WIRELESS) {
                return wirelessKey;
            }
            return type == RemoteControllerCompat.Type.ADVANCED ? advancedKey : normalKey;
        }

        public boolean hasWireless() {
            return !first.isEmpty() || !second.isEmpty();
        }

        /**
         * True when any of the five fields is set; rebuild relies on it so that an all-empty
         * mirror does not create an index entry.
         */
        public boolean configured() {
            return hasWireless() || !normalKey.isEmpty() || !advancedKey.isEmpty()
                    || !wirelessKey.isEmpty();
        }
    }

    /**
     * The all-empty Input returned when there is no controller, no stored entry, or a failure.
     */
    public static Input plain() {
        return new Input(ItemStack.EMPTY, ItemStack.EMPTY, "", "", "");
    }

    /**
     * Keyed by the string RadarNameStore.keyOf gives for the level and controller; save writes
     * every entry.
     */
    private final Map<String, Input> entries = new HashMap<>();
    public static final String MIRROR_KEY = "firecontrolcompat:sonar_select";

    /**
     * Reads the layout save writes: missing strings read as "" and missing stack compounds parse
     * to empty stacks.
     */
    public static SonarSelectInputStore load(CompoundTag tag, HolderLookup.Provider lookup) {
        SonarSelectInputStore store = new SonarSelectInputStore();
        CompoundTag inputs = tag.getCompound("inputs");
        for (String key : inputs.getAllKeys()) {
            CompoundTag entry = inputs.getCompound(key);
            store.entries.put(key, new Input(
                    ItemStack.parseOptional(lookup, entry.getCompound("first")),
                    ItemStack.parseOptional(lookup, entry.getCompound("second")),
                    entry.getString("normal"),
                    entry.getString("advanced"),
                    entry.getString("wireless")));
        }
        return store;
    }

    /**
     * Stacks go through saveOptional, so an empty half is written as an empty compound that load
     * parses back to an empty stack.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        CompoundTag inputs = new CompoundTag();
        entries.forEach((key, input) -> {
            CompoundTag entry = new CompoundTag();
            entry.put("first", input.first().saveOptional(lookup));
            entry.put("second", input.second().saveOptional(lookup));
            entry.putString("normal", input.normalKey());
            entry.putString("advanced", input.advancedKey());
            entry.putString("wireless", input.wirelessKey());
            inputs.put(key, entry);
        });
        tag.put("inputs", inputs);
        return tag;
    }

    /**
     * Looks in the index first and, on a hit, gives the controller a mirror if it has none; on a
     * miss it falls back to rebuild. Any exception yields plain().
     */
    public static Input of(Level level, StabilizerControllerBlockEntity controller) {
        if (controller == null) {
            return plain();
        }
        try {
            String key = RadarNameStore.keyOf(level, controller);
            Input stored = table(level).get(key);
            if (stored != null) {
                // The mirror write is only tried when no mirror exists, and its result does not
                // change what is returned.
                if (!hasMirror(controller) && mirror(controller, stored)) {
                    // A SavedData-only entry gets its block entity mirror on first read.
                    FireControlCompat.LOGGER.info(
                            "sonar-binding: migrate saveddata->nbt be={} entries=1",
                            controller.getBlockPos().toShortString());
                }
                return stored;
            }
            // No index entry: the block entity copy is used and, if configured, copied into the
            // index.
            return rebuild(level, controller, key);
        } catch (Throwable ignored) {
            return plain();
        }
    }

    /**
     * Restores this controller's index entry from its block entity mirror, if the mirror holds
     * any configured input.
     */
    private static Input rebuild(Level level, StabilizerControllerBlockEntity controller, String key) {
        // Null here means no mirror, no level for the registries, or a parse failure.
        Input mirrored = mirrored(controller);
        if (mirrored == null || !mirrored.configured()) {
            return plain();
        }
        try {
            SonarSelectInputStore store = storeOf(level);
            // With no resolvable server level there is no store, and the mirrored input is
            // returned without being indexed.
            if (store != null) {
                store.entries.put(key, mirrored);
                store.setDirty();
            }
            FireControlCompat.LOGGER.info(
                    "sonar-binding: migrate nbt->index be={} entries=1",
                    controller.getBlockPos().toShortString());
        } catch (Throwable ignored) {
            // The mirrored input is still returned.
        }
        return mirrored;
    }

    /**
     * Returns false without writing when either argument is null or the controller has no level;
     * otherwise the whole mirror compound is replaced.
     */
    public static boolean mirror(BlockEntity controller, Input input) {
        if (controller == null || input == null) {
            return false;
        }
        try {
            HolderLookup.Provider lookup = registries(controller);
            if (lookup == null) {
                return false;
            }
            CompoundTag entry = new CompoundTag();
            // Counts are forced to 1 in the mirror, and null key strings are written as "".
            entry.put("first", normalize(input.first()).saveOptional(lookup));
            entry.put("second", normalize(input.second()).saveOptional(lookup));
            entry.putString("normal", input.normalKey() == null ? "" : input.normalKey());
            entry.putString("advanced", input.advancedKey() == null ? "" : input.advancedKey());
            entry.putString("wireless", input.wirelessKey() == null ? "" : input.wirelessKey());
            controller.getPersistentData().put(MIRROR_KEY, entry);
            controller.setChanged();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Returns null when the mirror is absent, the controller has no level, or reading throws;
     * callers treat null as no mirror.
     */
    public static Input mirrored(BlockEntity controller) {
        if (controller == null) {
            return null;
        }
        try {
            CompoundTag root = controller.getPersistentData();
            if (!root.contains(MIRROR_KEY)) {
                return null;
            }
            CompoundTag entry = root.getCompound(MIRROR_KEY);
            HolderLookup.Provider lookup = registries(controller);
            if (lookup == null) {
                return null;
            }
            return new Input(
                    ItemStack.parseOptional(lookup, entry.getCompound("first")),
                    ItemStack.parseOptional(lookup, entry.getCompound("second")),
                    entry.getString("normal"),
                    entry.getString("advanced"),
                    entry.getString("wireless"));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Checks only that the key exists, so even an all-empty mirror keeps of from writing the index
     * entry into it.
     */
    private static boolean hasMirror(BlockEntity controller) {
        try {
            return controller != null
                    && controller.getPersistentData().contains(MIRROR_KEY);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static ItemStack normalize(ItemStack source) {
        if (source == null || source.isEmpty()) {
            return ItemStack.EMPTY;
        }
        ItemStack one = source.copy();
        one.setCount(1);
        return one;
    }

    /**
     * Null when the block entity is not in a level, which makes mirror and mirrored do nothing.
     */
    private static HolderLookup.Provider registries(BlockEntity controller) {
        try {
            Level level = controller == null ? null : controller.getLevel();
            return level == null ? null : level.registryAccess();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Persist one Create-frequency half. An empty stack unbinds that half.
     */
    public static boolean setWireless(ServerPlayer player, BlockPos controllerPos, UUID 目标子级,
                                      boolean firstHalf, ItemStack stack) {
        StabilizerControllerBlockEntity controller = controllerOf(player, controllerPos, 目标子级);
        if (controller == null) {
            return false;
        }
        // A stack of 5 becomes a copy with count 1, while an empty or null stack stays empty with
        // count 0.
        ItemStack normalized = stack == null ? ItemStack.EMPTY : stack.copy();
        normalized.setCount(normalized.isEmpty() ? 0 : 1);
        // The current pair is read first so the untouched half keeps its value, since set rewrites
        // both halves.
        ItemStack[] pair = SonarRedstonePair.of(controller);
        SonarRedstonePair.set(controller,
                firstHalf ? normalized : pair[0],
                firstHalf ? pair[1] : normalized);
        FireControlCompat.LOGGER.info(
                "[firecontrolcompat] sonar redstone: source=create half={} freq={} pos={}",
                firstHalf ? "first" : "second", SonarRedstonePair.describe(controller),
                controller.getBlockPos());
        // The same half goes to the index and mirror through edit, and the three remote keys carry
        // over unchanged.
        return edit(player, controller, input -> new Input(
                firstHalf ? normalized : input.first(),
                firstHalf ? input.second() : normalized,
                input.normalKey(), input.advancedKey(), input.wirelessKey()));
    }

    /**
     * Set both halves from the player's hands: main hand is the first half, off hand the second.
     * Empty hands unbind the pair.
     */
    public static boolean setWirelessPair(ServerPlayer player, BlockPos controllerPos,
                                          UUID 目标子级) {
        StabilizerControllerBlockEntity controller = controllerOf(player, controllerPos, 目标子级);
        if (controller == null) {
            return false;
        }
        // Copies so that forcing the counts does not change the player's held stacks.
        ItemStack main = player.getMainHandItem() == null ? ItemStack.EMPTY : player.getMainHandItem().copy();
        ItemStack off = player.getOffhandItem() == null ? ItemStack.EMPTY : player.getOffhandItem().copy();
        main.setCount(main.isEmpty() ? 0 : 1);
        off.setCount(off.isEmpty() ? 0 : 1);
        // With both hands empty the pair compound is removed rather than written with two empty
        // halves; the index still gets two empty stacks below.
        if (main.isEmpty() && off.isEmpty()) {
            SonarRedstonePair.clear(controller);
        } else {
            SonarRedstonePair.set(controller, main, off);
        }
        FireControlCompat.LOGGER.info(
                "[firecontrolcompat] sonar redstone: source=create bound={} freq={} pos={} controller={}",
                !main.isEmpty() || !off.isEmpty(),
                SonarRedstonePair.describe(main, off), controllerPos, controller.getBlockPos().toShortString());
        // Replaces both halves in the index and mirror while keeping the three remote keys.
        return edit(player, controller, input -> new Input(
                main, off, input.normalKey(), input.advancedKey(), input.wirelessKey()));
    }

    public static boolean setRemoteKey(ServerPlayer player, BlockPos controllerPos,
                                       UUID 目标子级, RemoteControllerCompat.Type type, String key) {
        StabilizerControllerBlockEntity controller = controllerOf(player, controllerPos, 目标子级);
        if (controller == null) {
            return false;
        }
        // A null key clears the field; a non-empty key must pass DriveByWireCompat.accepts for
        // this type, or nothing is written and false is returned.
        String normalized = key == null ? "" : key;
        if (!normalized.isEmpty() && !DriveByWireCompat.accepts(type, normalized)) {
            return false;
        }
        // Only the field for the given type changes: ADVANCED with "abc" sets advancedKey to "abc"
        // and leaves normalKey and wirelessKey, and a type that is neither ADVANCED nor WIRELESS
        // writes normalKey.
        boolean advanced = type == RemoteControllerCompat.Type.ADVANCED;
        boolean wireless = type == RemoteControllerCompat.Type.WIRELESS;
        return edit(player, controller, input -> new Input(
                input.first(), input.second(),
                advanced || wireless ? input.normalKey() : normalized,
                advanced ? normalized : input.advancedKey(),
                wireless ? normalized : input.wirelessKey()));
    }

    /**
     * Returns true once the index holds the new entry; a null player or any exception returns
     * false.
     */
    private static boolean edit(ServerPlayer player, StabilizerControllerBlockEntity controller,
                                UnaryOperator<Input> edit) {
        if (player == null) {
            return false;
        }
        try {
            ServerLevel level = player.serverLevel();
            SonarSelectInputStore store = store(level);
            String key = RadarNameStore.keyOf(level, controller);
            // of may itself move an entry between index and mirror before the change is applied,
            // so the edit starts from whichever copy exists.
            Input next = edit.apply(of(level, controller));
            store.entries.put(key, next);
            // The mirror is written after the index put, so both hold the same new Input.
            mirror(controller, next);
            // Marks the data so the storage writes the changed map on its next save.
            store.setDirty();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Null when the player or position is null or the lookup throws; the UUID argument is passed
     * on unchanged.
     */
    private static StabilizerControllerBlockEntity controllerOf(ServerPlayer player,
                                                                BlockPos controllerPos,
                                                                UUID 目标子级) {
        if (player == null || controllerPos == null) {
            return null;
        }
        try {
            return ControllerTracker.findLoadedForSettings(player, controllerPos, 目标子级);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Map<String, Input> table(Level level) {
        SonarSelectInputStore store = storeOf(level);
        // Without a server level the immutable empty map is returned, so of finds nothing and goes
        // on to rebuild.
        return store == null ? Map.of() : store.entries;
    }

    private static SonarSelectInputStore storeOf(Level level) {
        ServerLevel serverLevel = IffRadar.serverLevelOf(level);
        return serverLevel == null ? null : store(serverLevel);
    }

    private static SonarSelectInputStore store(ServerLevel level) {
        // With a server, the overworld's storage is always used, so one map holds controllers from
        // every dimension; without a server the given level's storage is used.
        ServerLevel overworld = level.getServer() == null ? level : level.getServer().overworld();
        // computeIfAbsent loads the data through load, or creates an empty store through the
        // constructor when none is saved yet.
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(SonarSelectInputStore::new, SonarSelectInputStore::load, null),
                DATA_ID);
    }
}
