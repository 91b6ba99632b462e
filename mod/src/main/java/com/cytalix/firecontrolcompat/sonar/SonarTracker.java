package com.cytalix.firecontrolcompat.sonar;

import dev.ryanhcode.sable.Sable;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Tracks loaded {@link SonarBlockEntity}s so they can be found by the
 * controller they are bound to.
 */
public final class SonarTracker {
	/**
	 * Insertion order defines "tracker order". All access is synchronized on this set.
	 */
	private static final Set<SonarBlockEntity> LOADED = new LinkedHashSet<>();

	private SonarTracker() {}

	public static void track(SonarBlockEntity sonar) {
		if (sonar == null) {
			return;
		}
		synchronized (LOADED) {
			LOADED.add(sonar);
		}
	}

	public static void forget(SonarBlockEntity sonar) {
		if (sonar == null) {
			return;
		}
		synchronized (LOADED) {
			LOADED.remove(sonar);
		}
	}

	/** Snapshot of the loaded sonars, dropping removed ones first. */
	public static List<SonarBlockEntity> all() {
		List<SonarBlockEntity> out = new ArrayList<>();
		synchronized (LOADED) {
			// Removed sonars are pruned on every read rather than when they are removed.
			LOADED.removeIf(SonarBlockEntity::isRemoved);
			out.addAll(LOADED);
		}
		// A copy is returned so callers iterate outside the lock.
		return out;
	}

	/** The sonars bound to this controller, in tracker order. */
	public static List<SonarBlockEntity> forController(Level level, BlockPos controllerPos, UUID controllerSubLevel) {
		// Only sonars in the given level's dimension are considered (a sub-level's too); binding is
		// then decided by isBoundTo.
		List<SonarBlockEntity> out = new ArrayList<>();
		if (controllerPos == null) {
			return out;
		}
		for (SonarBlockEntity sonar : all()) {
			if (level != null && (sonar.getLevel() == null || !level.dimension().equals(sonar.getLevel().dimension()))) {
				continue;
			}
			if (sonar.isBoundTo(controllerPos, controllerSubLevel)) {
				out.add(sonar);
			}
		}
		return out;
	}

	/** The UUID of a block entity's containing sub-level, or null when on the world (Sable absence-safe). */
	public static UUID subLevelOf(BlockEntity be) {
		if (be == null) {
			return null;
		}
		try {
			SubLevel sub = Sable.HELPER.getContaining(be);
			return sub == null ? null : sub.getUniqueId();
		} catch (Throwable t) {
			return null;
		}
	}
}
