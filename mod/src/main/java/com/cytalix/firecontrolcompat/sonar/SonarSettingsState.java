/*
 * Holds the client copy of a controller's bound sonars from a settings sync. accept replaces the
 * bound flag and the whole entry list, rebuilding each Entry from the payload. Entries pass every
 * numeric field and the name through SonarBlockEntity's clamp helpers, both on construction and in
 * each setter. As a result, the screen can write raw input and read back in-range values.
 */
package com.cytalix.firecontrolcompat.sonar;

import com.cytalix.firecontrolcompat.network.SonarSettingsSyncPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Client-mirrored sonar state the terminal screen edits against. */
public final class SonarSettingsState {
	/** One bound sonar's mirrored state, edited in place by the screen. */
	public static final class Entry {
		/**
		 * pos and subLevel are final because they identify which sonar the entry mirrors. Only the
		 * other fields are editable. pos is the packed block position as the server sent it.
		 */
		private final long pos;
		private final UUID subLevel;
		private double range;

		/** Half sweep angle. */
		private double halfAngle;

		/** Elevation bounds. */
		private double elevationUp;
		private double elevationDown;

		private boolean active;
		private double hudX;
		private double hudY;
		private double hudScale;
		private String name = "";

		/**
		 * Package-private; in this file, entries are built only by accept. Clamping here also
		 * normalizes out-of-range values arriving from the payload.
		 */
		Entry(long pos, UUID subLevel, double range, double halfAngle, double elevationUp, double elevationDown, boolean active, double hudX, double hudY, double hudScale, String name) {
			this.pos = pos;
			this.subLevel = subLevel;
			this.range = SonarBlockEntity.clampRange(range);
			this.halfAngle = SonarBlockEntity.clampAngle(halfAngle);
			this.elevationUp = SonarBlockEntity.clampElevation(elevationUp);
			this.elevationDown = SonarBlockEntity.clampElevation(elevationDown);
			this.active = active;
			this.hudX = SonarBlockEntity.clampHud(hudX);
			this.hudY = SonarBlockEntity.clampHud(hudY);
			this.hudScale = SonarBlockEntity.clampHudScale(hudScale);
			this.name = SonarBlockEntity.clampName(name);
		}

		public long pos() {
			return pos;
		}

		/** The sonar's sub-level id, or {@code null}. */
		public UUID subLevel() {
			return subLevel;
		}

		public double range() {
			return range;
		}

		public void range(double range) {
			this.range = SonarBlockEntity.clampRange(range);
		}

		public double halfAngle() {
			return halfAngle;
		}

		public void halfAngle(double halfAngle) {
			this.halfAngle = SonarBlockEntity.clampAngle(halfAngle);
		}

		public double elevationUp() {
			return elevationUp;
		}

		public void elevationUp(double elevationUp) {
			this.elevationUp = SonarBlockEntity.clampElevation(elevationUp);
		}

		public double elevationDown() {
			return elevationDown;
		}

		public void elevationDown(double elevationDown) {
			this.elevationDown = SonarBlockEntity.clampElevation(elevationDown);
		}

		public boolean activeMode() {
			return active;
		}

		public void activeMode(boolean active) {
			this.active = active;
		}

		public double hudX() {
			return hudX;
		}

		public void hudX(double hudX) {
			this.hudX = SonarBlockEntity.clampHud(hudX);
		}

		public double hudY() {
			return hudY;
		}

		public void hudY(double hudY) {
			this.hudY = SonarBlockEntity.clampHud(hudY);
		}

		public double hudScale() {
			return hudScale;
		}

		public String name() {
			return name;
		}

		public void name(String name) {
			this.name = SonarBlockEntity.clampName(name);
		}

		public void hudScale(double hudScale) {
			this.hudScale = SonarBlockEntity.clampHudScale(hudScale);
		}
	}

	private static boolean bound;
	/**
	 * Starts as an immutable empty list, so entries, size and entry all work before any sync has
	 * arrived.
	 */
	private static List<Entry> entries = List.of();

	private SonarSettingsState() {}

	/**
	 * The flag and the list are set independently, so a payload with bound true and no entries
	 * still leaves hasSonar false. A null list throws a NullPointerException at size().
	 */
	public static void accept(boolean bound, List<SonarSettingsSyncPayload.Entry> mirrored) {
		SonarSettingsState.bound = bound;
		List<Entry> replacement = new ArrayList<>(mirrored.size());
		for (SonarSettingsSyncPayload.Entry incoming : mirrored) {
			replacement.add(new Entry(incoming.pos(), incoming.subLevel(), incoming.range(), incoming.halfAngle(), incoming.elevationUp(), incoming.elevationDown(), incoming.active(), incoming.hudX(), incoming.hudY(), incoming.hudScale(), incoming.name()));
		}
		// A fresh list is swapped in rather than the old one being mutated, so a list a caller
		// obtained earlier keeps the previous entries.
		entries = replacement;
	}

	public static boolean hasSonar() {
		return bound && !entries.isEmpty();
	}

	/** The mirrored bound sonars, in received order. */
	public static List<Entry> entries() {
		// Returns the live list, so setter calls on its entries change the state every later
		// caller sees.
		return entries;
	}

	/** The mirrored bound sonar at a terminal slot, or {@code null} out of range. */
	public static Entry entry(int slot) {
		// With two entries, slots 0 and 1 return entries, while slot 2 or -1 returns null.
		return slot >= 0 && slot < entries.size() ? entries.get(slot) : null;
	}

	public static int size() {
		return entries.size();
	}
}
