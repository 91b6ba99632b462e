package com.cytalix.firecontrolcompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Widens the laser missile seeker box by a multiplier read once from
 * {@code config/firecontrolcompat-pod.txt}, key {@code laserSeekerRange=<factor>}.
 * Factors below 1 are raised to 1; a missing or unreadable config leaves the box unchanged.
 */
public final class LaserSeekerRange {
    /** The stock seeker box size on each axis; only boxes of exactly this size are widened. */
    private static final double ORIGINAL = 600.0D;
    /**
     * Read once when the class loads, so a change to the config file takes effect only after a
     * restart.
     */
    private static final double FACTOR = read();

    private LaserSeekerRange() {}

    public static double factor() {
        return FACTOR;
    }

    /**
     * The seeker's effective box. Widens (x factor) only the stock 600-sized box;
     * any other size, or a factor of 1, takes the vanilla path.
     */
    public static AABB widen(Vec3 center, double sx, double sy, double sz) {
        double f = FACTOR;
        // Exact equality on 600 means any other box size passes through unchanged. For example, a
        // factor of 2.5 turns 600 into 1500 on each axis.
        if (f > 1.0D && sx == ORIGINAL && sy == ORIGINAL && sz == ORIGINAL) return AABB.ofSize(center, sx * f, sy * f, sz * f);
        return AABB.ofSize(center, sx, sy, sz);
    }

    private static double read() {
        try {
            Path file = Path.of("config", "firecontrolcompat-pod.txt");
            if (!Files.isRegularFile(file)) return 1.0D;
            for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                // Lowercased with all spaces removed, so "LaserSeekerRange = 2" matches. The first
                // matching line that holds '=' wins.
                String key = raw.trim().toLowerCase().replace(" ", "");
                if (!key.startsWith("laserseekerrange")) continue;
                int eq = key.indexOf('=');
                if (eq < 0) continue;
                // A value that isn't a number throws here and lands in the catch. The result is
                // then 1, and later lines are not tried.
                double v = Double.parseDouble(key.substring(eq + 1).trim());
                double factor = v < 1.0D ? 1.0D : v;
                FireControlCompat.LOGGER.info("[firecontrolcompat] laser seeker range widened {}x", factor);
                return factor;
            }
            return 1.0D;
        } catch (IOException | RuntimeException e) {
            // An unreadable/garbled config must never stop the game - just don't widen.
            FireControlCompat.LOGGER.info("[firecontrolcompat] laserSeekerRange unreadable, leaving it as it was: {}", e.toString());
            return 1.0D;
        }
    }
}
