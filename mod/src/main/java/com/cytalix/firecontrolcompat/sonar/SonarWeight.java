package com.cytalix.firecontrolcompat.sonar;

import java.util.Locale;

/**
 * Approximate contact weight class, darker color meaning heavier.
 */
public enum SonarWeight {
	/** The default class. */
	LIGHT(0xFFB4E4FF),
	MEDIUM(0xFF3E9BFF),
	HEAVY(0xFF0B2A96);

	private final int color;

	SonarWeight(int color) {
		this.color = color;
	}

	/** The class tint (ARGB). */
	public int color() {
		return color;
	}

	public String translationKey() {
		// Uses the lowercase constant name, e.g. HEAVY gives
		// gui.firecontrolcompat.sonar_weight.heavy.
		return "gui.firecontrolcompat.sonar_weight." + name().toLowerCase(Locale.ROOT);
	}

	public static SonarWeight byOrdinal(int ordinal) {
		SonarWeight[] values = values();
		// An out-of-range ordinal decodes as LIGHT instead of throwing.
		return ordinal < 0 || ordinal >= values.length ? LIGHT : values[ordinal];
	}
}
