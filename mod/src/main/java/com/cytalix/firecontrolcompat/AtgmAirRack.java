/*
 * Lets a pack's aircraft missile rack fire this mod's IR guided missile in place of its own round,
 * and reports which rack a stabilizer controller will fire next. begin checks the rack, its IR
 * round count and a lock, records the entities already near the muzzle, puts the pack's missile
 * item into slot 0 and stores a Pending in a ThreadLocal. finish then puts the IR rounds back
 * minus one, discards the nearest newly appeared entity and spawns a beam missile aimed at the
 * lock point. Because of the ThreadLocal, begin and finish must run on the same thread in that
 * order. slotLabel and scanLoadedControllers update a shared label that recentLabel returns for
 * ten seconds.
 */
package com.cytalix.firecontrolcompat;

import com.hooya.stabilizedturret.content.controller.BindingRef;
import com.hooya.stabilizedturret.content.controller.ControllerTracker;
import com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat;
import com.hooya.stabilizedturret.content.controller.StabilizerControllerBlockEntity;
import com.cytalix.firecontrolcompat.entity.IrAtgmMissileEntity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.mcreator.myfirstmod.init.MianbaosModernwarfareModBlocks;
import net.mcreator.myfirstmod.init.MianbaosModernwarfareModItems;
import net.mcreator.myfirstmod.procedures.AgmmissilemixedrackgoProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AtgmAirRack {
	private static final String PREFIX = "[firecontrolcompat] ";

	/**
	 * Returned as the slot label only for one of the two rack blocks holding at least one IR
	 * round; the text is shown as is.
	 */
	public static final String LABEL = "\u7ea2\u5916\u53cd\u5766\u514b\u5bfc\u5f39";
	/**
	 * Launch speed passed to the beam missile spawner for missiles released from a rack.
	 */
	private static final float RELEASE_SPEED = 3F;
	/**
	 * Edge length of the entity search cube; AABB.ofSize centres it, so it reaches 4 blocks from
	 * the muzzle on each axis.
	 */
	private static final double HIT_BOX = 8D;

	/**
	 * Volatile because remember and rememberOverall write these fields while recentLabel may read
	 * them from another thread; a null label means the native name applies.
	 */
	private static volatile String lastLabel;
	private static volatile long lastLabelAt;
	private static final long LABEL_MEMORY_MILLIS = 10000L;

	/**
	 * A scan runs when the counter mod 20 is zero, so on the first call and then on every
	 * twentieth call.
	 */
	private static final int SCAN_INTERVAL_TICKS = 20;
	private static int scanTicker;

	private AtgmAirRack() {}

	/**
	 * Matches either of the two rack blocks; if the block registry lookup throws or the classes
	 * cannot link, the answer is false.
	 */
	public static boolean isAirAtgmRack(BlockState state) {
		if (state == null) {
			return false;
		}
		try {
			Block block = state.getBlock();
			return block == MianbaosModernwarfareModBlocks.ATGM_MISSILEMIXEDLAUNCHER.get() ||
					block == MianbaosModernwarfareModBlocks.ATGM_MISSILEMIXEDLAUNCHER_2.get();
		}
		catch (RuntimeException | LinkageError exception) {
			return false;
		}
	}

	/**
	 * Same test as isAirAtgmRack, but compares a registry id with the registry keys of both rack
	 * blocks.
	 */
	public static boolean isAirAtgmRackId(ResourceLocation id) {
		if (id == null) {
			return false;
		}
		try {
			return id.equals(BuiltInRegistries.BLOCK.getKey(MianbaosModernwarfareModBlocks.ATGM_MISSILEMIXEDLAUNCHER.get())) ||
					id.equals(BuiltInRegistries.BLOCK.getKey(MianbaosModernwarfareModBlocks.ATGM_MISSILEMIXEDLAUNCHER_2.get()));
		}
		catch (RuntimeException | LinkageError exception) {
			return false;
		}
	}

	/**
	 * Tries the block state at pos in the given accessor first, then resolves pos through
	 * SubLevelPositions for a Level, so a rack inside a sub-level is still found; a failure in the
	 * first lookup falls through to the second.
	 */
	public static boolean isAirAtgmRack(net.minecraft.world.level.LevelAccessor level, BlockPos pos) {
		if (level == null || pos == null) {
			return false;
		}
		try {
			if (isAirAtgmRack(level.getBlockState(pos))) {
				return true;
			}
		}
		catch (RuntimeException | LinkageError exception) {
		}
		try {
			return level instanceof Level raw && isAirAtgmRack(SubLevelPositions.blockState(raw, pos));
		}
		catch (RuntimeException | LinkageError exception) {
			return false;
		}
	}

	public static boolean carriesIrAtgm(net.minecraft.world.level.LevelAccessor level, BlockPos pos) {
		return BeamMissileCompat.irAtgmRounds(level, pos) > 0;
	}

	/**
	 * Muzzle sits 3.6 blocks out from the block centre along facing, with a base height of 0.25.
	 * Example: pos (10,64,10) facing north (step z -1) gives (10.5, 64.25, 6.4).
	 */
	public static Vec3 packMuzzle(BlockPos pos, Direction facing) {
		return new Vec3(
				pos.getX() + 0.5D + facing.getStepX() * 3.6D,
				pos.getY() + 0.25D + facing.getStepY() * 3.6D,
				pos.getZ() + 0.5D + facing.getStepZ() * 3.6D);
	}

	/**
	 * Walks the controller's aircraft racks starting at its fire cursor and wrapping around, and
	 * stops at the first rack whose weapon type is AIR_TO_GROUND_DIRECT. Returns LABEL only if
	 * that rack is ours and holds rounds, otherwise null. Example: with 3 racks and cursor 4,
	 * start is 1 and the order is 1, 2, 0; floorMod maps a cursor of -1 to 2.
	 */
	public static String slotLabel(Level level, StabilizerControllerBlockEntity controller) {
		if (level == null || controller == null) {
			return null;
		}
		try {
			java.util.List<BindingRef> racks = controller.getAircraftMissileRacks();
			if (racks == null || racks.isEmpty()) {
				return null;
			}
			int count = racks.size();
			int start = Math.floorMod(fireCursor(controller), count);
			for (int index = 0; index < count; index++) {
				BindingRef ref = racks.get((start + index) % count);
				if (ref == null ||
						com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat.weaponAt(level, ref) !=
								com.hooya.stabilizedturret.content.controller.MianbaoAircraftCompat.WeaponType.AIR_TO_GROUND_DIRECT) {
					continue;
				}
				boolean ours = isAirAtgmRack(level, ref.pos());
				int rounds = ours ? BeamMissileCompat.irAtgmRounds(level, ref.pos()) : 0;
				// Stores the result even when it is null, so recentLabel follows the latest
				// decision rather than an older hit.
				remember(ours && rounds > 0 ? LABEL : null, ref.pos(), ours, rounds, count, start);
				return ours && rounds > 0 ? LABEL : null;
			}
			return null;
		}
		catch (RuntimeException | LinkageError exception) {
			return null;
		}
	}

	/**
	 * Gives null if no label was ever stored, if the last store is older than 10 seconds, or if
	 * the stored label was itself null.
	 */
	public static String recentLabel() {
		long at = lastLabelAt;
		if (at == 0L || System.currentTimeMillis() - at > LABEL_MEMORY_MILLIS) {
			return null;
		}
		return lastLabel;
	}

	private static String lastScanRow = "";

	/**
	 * Each scan overwrites the shared label with the label from the last controller that produced
	 * one, or with null if none did; the logged rack is the position of the first controller with
	 * a hit. Removed controllers and client-side levels are not counted.
	 */
	public static void scanLoadedControllers() {
		if (scanTicker++ % SCAN_INTERVAL_TICKS != 0) {
			return;
		}
		String latest = null;
		BlockPos pos = null;
		int loaded = 0;
		int hits = 0;
		try {
			for (StabilizerControllerBlockEntity controller : ControllerTracker.loadedControllers()) {
				// Each controller is guarded separately, so one controller that throws does not
				// end the scan of the others.
				try {
					if (controller == null || controller.isRemoved()) {
						continue;
					}
					Level level = controller.getLevel();
					if (level == null || level.isClientSide) {
						continue;
					}
					loaded++;
					String label = slotLabel(level, controller);
					if (label != null) {
						latest = label;
						hits++;
						if (pos == null) {
							pos = controller.getBlockPos();
						}
					}
				}
				catch (RuntimeException | LinkageError exception) {
				}
			}
		}
		catch (RuntimeException | LinkageError exception) {
		}
		rememberOverall(latest, pos, loaded, hits);
	}

	/**
	 * Updates the timestamp on every scan but logs only when the label/controllers/hits row
	 * changes, which keeps the once-per-second scan out of the log.
	 */
	private static void rememberOverall(String label, BlockPos rack, int loaded, int hits) {
		lastLabel = label;
		lastLabelAt = System.currentTimeMillis();
		String row = label + "/" + loaded + "/" + hits;
		if (row.equals(lastScanRow)) {
			return;
		}
		lastScanRow = row;
		FireControlCompat.LOGGER.info("{}ir-atgm name: slot=air label={} controllers={} ours={} rack={} owners={}",
				PREFIX, label == null ? "native" : label, loaded, hits,
				rack == null ? "-" : rack.toShortString(), hits);
	}

	private static String lastNameRow = "";

	/**
	 * Logs only when the rack, label, ownership or round count changes; the rack count and cursor
	 * are logged but do not count as a change.
	 */
	private static void remember(String label, BlockPos rack, boolean ours, int rounds, int count, int cursor) {
		lastLabel = label;
		lastLabelAt = System.currentTimeMillis();
		String row = rack + "/" + label + "/" + ours + "/" + rounds;
		if (row.equals(lastNameRow)) {
			return;
		}
		lastNameRow = row;
		FireControlCompat.LOGGER.info("{}ir-atgm name: slot=air rack={} racks={} cursor={} ours={} rounds={} label={}",
				PREFIX, rack, count, cursor, ours, rounds, label == null ? "native" : label);
	}

	/**
	 * Cached on first use; any failure to find, open or read the field makes fireCursor return 0,
	 * and a missing field is looked up again on the next call.
	 */
	private static Field FIRE_CURSOR;

	public static int fireCursor(StabilizerControllerBlockEntity controller) {
		if (controller == null) {
			return 0;
		}
		try {
			if (FIRE_CURSOR == null) {
				FIRE_CURSOR = StabilizerControllerBlockEntity.class.getDeclaredField("aircraftMissileFireCursor");
				FIRE_CURSOR.setAccessible(true);
			}
			Object value = FIRE_CURSOR.get(controller);
			return value instanceof Integer integer ? integer.intValue() : 0;
		}
		catch (Throwable throwable) {
			return 0;
		}
	}

	/**
	 * Server side only: needs at least one IR round, runs the pack's rack procedure at the rack
	 * coordinates, and counts it as a success only if the IR round count dropped afterwards. If
	 * the procedure throws, abort writes the earlier count back into slot 0.
	 */
	public static boolean release(net.minecraft.world.level.LevelAccessor level, BlockPos pos) {
		if (level == null || pos == null || level.isClientSide()) {
			FireControlCompat.LOGGER.info("{}ir-atgm air: release skipped reason={} pos={}",
					PREFIX, level == null ? "no-level" : pos == null ? "no-pos" : "client", pos);
			return false;
		}
		int before = BeamMissileCompat.irAtgmRounds(level, pos);
		FireControlCompat.LOGGER.info("{}ir-atgm air: release enter rack={} block={} level={} server={} rounds={} slot0={}",
				PREFIX, pos.toShortString(), BeamMissileCompat.blockIdAt(level, pos), level.getClass().getName(),
				level instanceof ServerLevel, before, slotText(level, pos));
		if (before <= 0) {
			FireControlCompat.LOGGER.info("{}ir-atgm air: release skipped reason=no-round pos={}", PREFIX, pos.toShortString());
			return false;
		}
		try {
			FireControlCompat.LOGGER.info("{}ir-atgm air: exec procedure=AgmmissilemixedrackgoProcedure at={},{},{}",
					PREFIX, pos.getX(), pos.getY(), pos.getZ());
			AgmmissilemixedrackgoProcedure.execute(level, pos.getX(), pos.getY(), pos.getZ());
			FireControlCompat.LOGGER.info("{}ir-atgm air: exec done procedure=AgmmissilemixedrackgoProcedure", PREFIX);
		}
		catch (Throwable throwable) {
			abort(level, pos, before);
			FireControlCompat.LOGGER.info("{}ir-atgm air: the pack's release refused at {}: {}",
					PREFIX, pos.toShortString(), throwable.toString());
			return false;
		}
		int after = BeamMissileCompat.irAtgmRounds(level, pos);
		FireControlCompat.LOGGER.info("{}ir-atgm air: release result rack={} rounds={}->{} ok={} slot0={}",
				PREFIX, pos.toShortString(), before, after, after < before, slotText(level, pos));
		return after < before;
	}

	/**
	 * Clears this thread's Pending and then writes slot 0 back as rounds IR items, or as empty
	 * when rounds is zero or less; an exception during that write is ignored.
	 */
	public static void abort(net.minecraft.world.level.LevelAccessor level, BlockPos pos, int rounds) {
		PENDING.remove();
		FireControlCompat.LOGGER.info("{}ir-atgm air: abort restore rack={} rounds={} slot0-before={}",
				PREFIX, pos == null ? "-" : pos.toShortString(), rounds,
				pos == null ? "-" : slotText(level, pos));
		try {
			BeamMissileCompat.setAtgmSlot(level, pos,
					rounds <= 0 ? ItemStack.EMPTY : new ItemStack((ItemLike) BeamMissileRegistry.IR_ATGM.get(), rounds));
			FireControlCompat.LOGGER.info("{}ir-atgm air: abort restored slot0={}", PREFIX, slotText(level, pos));
		}
		catch (RuntimeException | LinkageError exception) {
		}
	}

	/**
	 * State carried from begin to finish: before holds the ids of entities near the muzzle before
	 * launch, so finish can tell which entities are new.
	 */
	private record Pending(BlockPos rack, int rounds, BeamMissileCompat.Lock lock, Vec3 muzzle, Direction facing, Set<Integer> before) {
	}

	private static final ThreadLocal<Pending> PENDING = new ThreadLocal<>();

	/**
	 * Swaps slot 0 to the pack's missile item at the same count so the pack's launch logic sees a
	 * round it knows; returns that stack if the write succeeded, otherwise null.
	 */
	private static ItemStack prime(net.minecraft.world.level.LevelAccessor level, BlockPos rack, int rounds) {
		try {
			ItemStack stack = new ItemStack((ItemLike) MianbaosModernwarfareModItems.ANTITANKMISSILE_2.get(), rounds);
			return BeamMissileCompat.setAtgmSlot(level, rack, stack) ? stack : null;
		}
		catch (RuntimeException | LinkageError exception) {
			return null;
		}
	}

	/**
	 * BlockPos.containing rounds down, so (10.7, 64.2, -3.5) becomes (10, 64, -4). Returns true
	 * after a missing lock or a failed prime. It returns false when not applicable, when there are
	 * no rounds, and also after a successful prime, which is the only case that sets the Pending.
	 */
	public static boolean begin(net.minecraft.world.level.LevelAccessor level, double x, double y, double z) {
		if (level == null || level.isClientSide()) {
			return false;
		}
		BlockPos pos = BlockPos.containing(x, y, z);
		if (!isAirAtgmRack(level, pos)) {
			return false;
		}
		int rounds = BeamMissileCompat.irAtgmRounds(level, pos);
		Direction facing = BeamMissileCompat.facing(level, pos);
		Vec3 muzzle = packMuzzle(pos, facing);
		FireControlCompat.LOGGER.info("{}ir-atgm air: prime begin rack={} block={} level={} server={} rounds={} slot0={} facing={} muzzle={}",
				PREFIX, pos.toShortString(), BeamMissileCompat.blockIdAt(level, pos), level.getClass().getName(),
				level instanceof ServerLevel, rounds, slotText(level, pos), facing, muzzle);
		if (rounds <= 0) {
			FireControlCompat.LOGGER.info("{}ir-atgm air: prime refused reason=no-round slot0={} rack={}",
					PREFIX, slotText(level, pos), pos.toShortString());
			return false;
		}
		BeamMissileCompat.Lock lock = BeamMissileCompat.irAtgmLock(level, pos, muzzle);
		if (lock == null) {
			FireControlCompat.LOGGER.info("{}ir-atgm fire: refused reason=no-lock route=air rack={} block={} rounds={} slot0={} pos={}",
					PREFIX, pos.toShortString(), BeamMissileCompat.blockIdAt(level, pos), rounds,
					slotText(level, pos), pos.toShortString());
			// The player message goes out only when lockRefusalIsNews approves it, so repeated
			// refusals at the same rack stay quiet.
			if (BeamMissileCompat.lockRefusalIsNews(pos)) {
				tellNearby(level, pos);
			}
			return true;
		}
		// The snapshot is taken before priming and launch, so any entity found later but missing
		// from it counts as new.
		Set<Integer> before = idsNear(level, pos, muzzle);
		String old = slotText(level, pos);
		ItemStack primed = prime(level, pos, rounds);
		String now = slotText(level, pos);
		boolean ok = primed != null;
		FireControlCompat.LOGGER.info("{}ir-atgm air: prime slot=0 item={} -> {} ok={} lock={} target={} detail={}",
				PREFIX, old, now, ok, BeamMissileCompat.lockName(lock), lock.point(), lock.detail());
		if (!ok) {
			FireControlCompat.LOGGER.info("{}ir-atgm air: no round slot at {} (rounds={})",
					PREFIX, pos.toShortString(), rounds);
			return true;
		}
		PENDING.set(new Pending(pos, rounds, lock, muzzle, facing, before));
		return false;
	}

	/**
	 * Takes the Pending and clears it at once, so a second finish cannot use it again. Slot 0 gets
	 * rounds minus one IR items: 3 leaves 2, and 1 leaves the slot empty.
	 */
	public static void finish(net.minecraft.world.level.LevelAccessor level, double x, double y, double z) {
		Pending pending = PENDING.get();
		PENDING.remove();
		if (pending == null) {
			FireControlCompat.LOGGER.info("{}ir-atgm air: finish skipped reason=no-pending at={},{},{}",
					PREFIX, x, y, z);
			return;
		}
		BlockPos pos = pending.rack();
		int remaining = Math.max(0, pending.rounds() - 1);
		String beforeSlot = slotText(level, pos);
		try {
			boolean wrote = BeamMissileCompat.setAtgmSlot(level, pos,
					remaining > 0 ? new ItemStack((ItemLike) BeamMissileRegistry.IR_ATGM.get(), remaining) : ItemStack.EMPTY);
			FireControlCompat.LOGGER.info("{}ir-atgm air: finish restored={} wrote={} slot0={} -> {} delta={}->{}",
					PREFIX, remaining > 0 ? "ir_atgm x" + remaining : "empty", wrote,
					beforeSlot, slotText(level, pos), pending.rounds(), BeamMissileCompat.irAtgmRounds(level, pos));
		}
		catch (RuntimeException | LinkageError exception) {
		}
		// New entities near the muzzle come sorted nearest first; the nearest is taken as the
		// pack's own projectile, discarded, and its position is passed to spawn.
		java.util.List<Entity> after = newRounds(level, pending);
		Entity spawned = after.isEmpty() ? null : after.get(0);
		Vec3 at = spawned == null ? null : spawned.position();
		FireControlCompat.LOGGER.info("{}ir-atgm air: spawn found={} entity={} at={} muzzle={} native={}",
				PREFIX, after.size(), spawned == null ? "-" : entityId(spawned), at, pending.muzzle(), spawned != null);
		if (spawned != null) {
			spawned.discard();
		}
		IrAtgmMissileEntity missile = spawn(level, pending, at);
		FireControlCompat.LOGGER.info("{}ir-atgm air: spawn ours={} removedNative={} rounds={}->{} slot0={} entity={}",
				PREFIX, missile != null, spawned != null, pending.rounds(),
				BeamMissileCompat.irAtgmRounds(level, pos), slotText(level, pos),
				missile == null ? "-" : entityId(missile));
		FireControlCompat.LOGGER.info("{}ir-atgm fire: via=aircraft route=air lock={} detail={} rack={} spawn={} type={} tick={} rounds={}->{} added={} native={} stored=slot0 target={} muzzle={} pos={}",
				PREFIX, BeamMissileCompat.lockName(pending.lock()), pending.lock().detail(),
				BeamMissileCompat.blockIdAt(level, pos), BeamMissileCompat.spawnUuid(missile),
				missile == null ? "-" : entityId(missile), BeamMissileCompat.spawnedTick(missile),
				pending.rounds(), BeamMissileCompat.irAtgmRounds(level, pos),
				missile != null, spawned != null, pending.lock().point(), pending.muzzle(), pos.toShortString());
	}

	/**
	 * Converts the lock point to world coordinates, adds the carrier's velocity at the rack and
	 * sets 20 damage. If the discarded native entity was somewhere other than the muzzle and its
	 * world position lies within 8 blocks (64 squared) of ours, the missile moves there, and
	 * setOldPosAndRot makes its previous position equal the new one.
	 */
	private static IrAtgmMissileEntity spawn(net.minecraft.world.level.LevelAccessor level, Pending pending, Vec3 at) {
		ServerLevel server = serverLevelOf(level, pending.rack());
		if (server == null) {
			FireControlCompat.LOGGER.info("{}ir-atgm air: spawn skipped reason=no-server-level world={}",
					PREFIX, level == null ? "-" : level.getClass().getName());
			return null;
		}
		Vec3 target = worldPoint(server, pending.lock().point());
		IrAtgmMissileEntity missile = (IrAtgmMissileEntity) BeamMissileCompat.spawnBeamMissileAtWorldMuzzle(
				server,
				pending.rack(),
				pending.muzzle(),
				pending.facing(),
				RELEASE_SPEED,
				BeamMissileRegistry.IR_ATGM_TANSHE.get(),
				BeamMissileCompat.carrierVelocityAt(server, pending.rack()),
				target);
		if (missile == null) {
			return null;
		}
		missile.setBaseDamage(20D);
		FireControlCompat.LOGGER.info("{}ir-atgm air: spawn armed lock={}->world={} roundAt={}",
				PREFIX, pending.lock().point(), target, missile.position());
		if (at != null && at.distanceToSqr(missile.position()) > 1.0E-4D) {
			Vec3 root = SubLevelPositions.worldPosition(server, at);
			if (root != null && root.distanceToSqr(missile.position()) < 64D) {
				missile.setPos(root.x, root.y, root.z);
				missile.setOldPosAndRot();
			}
		}
		IrAtgm.reportLaunch(missile, target, true);
		return missile;
	}

	/**
	 * Falls back to the input point when the translation returns null or throws.
	 */
	private static Vec3 worldPoint(ServerLevel server, Vec3 point) {
		if (point == null) {
			return null;
		}
		try {
			Vec3 world = SubLevelPositions.worldPosition(server, point);
			return world == null ? point : world;
		}
		catch (RuntimeException | LinkageError exception) {
			return point;
		}
	}

	/**
	 * Uses the accessor itself if it is a ServerLevel; otherwise asks SubLevelPositions which
	 * level holds pos, and gives null for anything else.
	 */
	private static ServerLevel serverLevelOf(net.minecraft.world.level.LevelAccessor level, BlockPos pos) {
		if (level instanceof ServerLevel server) {
			return server;
		}
		if (level instanceof Level raw) {
			try {
				return SubLevelPositions.level(raw, pos) instanceof ServerLevel server ? server : null;
			}
			catch (RuntimeException | LinkageError exception) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Text form of slot 0 for logs: the item registry key, then "x", then the count, so two items
	 * give "<key>x2". An empty slot gives "empty" and a failure gives "-".
	 */
	static String slotText(net.minecraft.world.level.LevelAccessor level, BlockPos pos) {
		try {
			ItemStack stack = BeamMissileCompat.atgmSlotStack(level, pos);
			if (stack == null || stack.isEmpty()) {
				return "empty";
			}
			return BuiltInRegistries.ITEM.getKey(stack.getItem()) + "x" + stack.getCount();
		}
		catch (RuntimeException | LinkageError exception) {
			return "-";
		}
	}

	/**
	 * The seen set keeps an entity that falls inside both search boxes from being added twice;
	 * removed entities are skipped.
	 */
	private static java.util.List<Entity> newRounds(net.minecraft.world.level.LevelAccessor level, Pending pending) {
		java.util.List<Entity> out = new ArrayList<>();
		ServerLevel server = serverLevelOf(level, pending.rack());
		if (server == null) {
			return out;
		}
		Set<Integer> seen = new HashSet<>();
		try {
			for (AABB box : searchBoxes(server, pending)) {
				for (Entity entity : server.getEntitiesOfClass(Entity.class, box)) {
					if (entity == null || entity.isRemoved() || pending.before().contains(entity.getId())) {
						continue;
					}
					if (seen.add(entity.getId())) {
						out.add(entity);
					}
				}
			}
			out.sort(Comparator.comparingDouble(entity -> entity.position().distanceToSqr(pending.muzzle())));
		}
		catch (RuntimeException | LinkageError exception) {
		}
		return out;
	}

	/**
	 * Always includes a box at the muzzle. A second box is added at the muzzle's world position
	 * when that position moves more than 0.01 blocks (1.0E-4 squared), so both sub-level and world
	 * coordinates are searched.
	 */
	private static java.util.List<AABB> searchBoxes(ServerLevel server, Pending pending) {
		java.util.List<AABB> out = new ArrayList<>(2);
		out.add(AABB.ofSize(pending.muzzle(), HIT_BOX, HIT_BOX, HIT_BOX));
		try {
			Vec3 world = SubLevelPositions.worldPosition(server, pending.muzzle());
			if (world != null && world.distanceToSqr(pending.muzzle()) > 1.0E-4D) {
				out.add(AABB.ofSize(world, HIT_BOX, HIT_BOX, HIT_BOX));
			}
		}
		catch (RuntimeException | LinkageError exception) {
		}
		return out;
	}

	/**
	 * Builds a throwaway Pending holding only the position and point, so the snapshot uses exactly
	 * the boxes that newRounds searches later.
	 */
	private static Set<Integer> idsNear(net.minecraft.world.level.LevelAccessor level, BlockPos pos, Vec3 point) {
		Set<Integer> out = new HashSet<>();
		ServerLevel server = serverLevelOf(level, pos);
		if (server == null) {
			return out;
		}
		try {
			for (AABB box : searchBoxes(server, new Pending(pos, 0, null, point, null, Set.of()))) {
				for (Entity entity : server.getEntitiesOfClass(Entity.class, box)) {
					if (entity != null) {
						out.add(entity.getId());
					}
				}
			}
		}
		catch (RuntimeException | LinkageError exception) {
		}
		return out;
	}

	/**
	 * Falls back to a fixed id string if the type lookup throws.
	 */
	private static String entityId(Entity entity) {
		try {
			ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
			return id == null ? String.valueOf(entity.getType()) : String.valueOf(id);
		}
		catch (Throwable throwable) {
			return "firecontrolcompat:ir_atgm_tanshe";
		}
	}

	/**
	 * Shows the message on the action bar of each player within 16 blocks (256 squared) of the
	 * rack centre; the message text is used as is.
	 */
	private static void tellNearby(net.minecraft.world.level.LevelAccessor level, BlockPos pos) {
		ServerLevel server = serverLevelOf(level, pos);
		if (server == null) {
			return;
		}
		for (ServerPlayer player : server.players()) {
			if (player.distanceToSqr(Vec3.atCenterOf(pos)) <= 256.0D) {
				player.displayClientMessage(Component.literal("\u9700\u8981\u5149\u7535\u9501\u5b9a"), true);
			}
		}
	}
}
