package com.cytalix.firecontrolcompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The occlusion kill-switch, read from config/firecontrolcompat-pod.txt and
 * switchable at runtime by command. Defaults on.
 */
public final class OcclusionSwitch {
    private static final String FILE = "config/firecontrolcompat-pod.txt";
    private static final String KEY = "occlusionEnabled";
    // Lines are lower-cased before matching, so the key is matched in this form.
    private static final String LOWER_KEY = "occlusionenabled";
    /**
     * Read once at class initialization. Volatile, so a value set from the command thread is seen
     * by every reader.
     */
    private static volatile boolean enabled = readConfig();
    private static volatile boolean fromCommand;
    /**
     * No initializer on purpose: readConfig runs during the initialization of `enabled` and may
     * already have set this flag. An explicit "= false" here would wipe that.
     */
    private static volatile boolean offLogged;

    private OcclusionSwitch() {
    }

    public static boolean enabled() {
        return enabled;
    }

    /** "config" or "command" — surfaced by `/occlusion` so a test log shows where it came from. */
    public static String source() {
        return fromCommand ? "command" : "config";
    }

    /**
     * Flip it at runtime. Drops every cached result so the change takes effect at once,
     * and writes the choice back to the config file so it survives a restart.
     */
    public static boolean set(boolean value) {
        // Taken before the overwrite; it is only used in the enable log line.
        boolean changed = enabled != value;
        enabled = value;
        // Stays true from now on, even if a later set restores the config value.
        fromCommand = true;
        // The cache is dropped even when the value did not change.
        OcclusionCache.invalidate();
        try {
            persist(value);
        } catch (RuntimeException ignored) {
            // Persistence is a convenience; the live switch above already took effect.
        }
        // Disabling logs once until the next enable; enabling logs every time.
        if (!value) {
            if (!offLogged) {
                offLogged = true;
                FireControlCompat.LOGGER.info("occlusion: disabled by command");
            }
        } else {
            offLogged = false;
            FireControlCompat.LOGGER.info("occlusion: enabled by command (changed={})", changed);
        }
        return enabled;
    }

    /**
     * Reads the config, defaulting ON. An unreadable file also leaves the screen on.
     */
    private static boolean readConfig() {
        boolean on = true;
        try {
            Path path = Path.of(FILE);
            if (Files.isRegularFile(path)) {
                for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                    // Only plain spaces are removed, so "OcclusionEnabled = Off" becomes
                    // "occlusionenabled=off"; tabs stay in place.
                    String key = line.trim().toLowerCase().replace(" ", "");
                    // This is a prefix match, and the first matching line decides.
                    if (!key.startsWith(LOWER_KEY)) continue;
                    int eq = key.indexOf('=');
                    // A key with no '=' reads as on.
                    String value = eq < 0 ? "on" : key.substring(eq + 1).trim();
                    // Only values starting with off, false or 0 disable it; "offline" and "00"
                    // also disable it, while an empty value leaves it on.
                    on = !(value.startsWith("off") || value.startsWith("false") || value.startsWith("0"));
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            FireControlCompat.LOGGER.info(
                "occlusion: config unreadable, leaving the screen on: {}", e.toString());
            on = true;
        }
        // Logged once at load.
        if (!on) {
            // Primed so the first disable by command after a config-off start is not logged a
            // second time.
            offLogged = true;
            FireControlCompat.LOGGER.info("occlusion: disabled by config ({} {} off)", FILE, KEY);
        } else {
            FireControlCompat.LOGGER.info("occlusion: enabled=<{}> source=config", on);
        }
        return on;
    }

    /**
     * Rewrites the occlusion line in the config file, leaving every other line in place.
     * Appends it if the file has none yet.
     */
    private static void persist(boolean value) {
        String rendered = KEY + "=" + (value ? "on" : "off");
        try {
            Path path = Path.of(FILE);
            List<String> lines = Files.isRegularFile(path)
                ? new ArrayList<>(Files.readAllLines(path, StandardCharsets.UTF_8))
                : new ArrayList<>();
            boolean replaced = false;
            for (int i = 0; i < lines.size(); i++) {
                // Every matching line is rewritten, not just the first, so duplicates all end up
                // with the same value. Other lines are written back as read.
                if (lines.get(i).trim().toLowerCase().replace(" ", "").startsWith(LOWER_KEY)) {
                    lines.set(i, rendered);
                    replaced = true;
                }
            }
            if (!replaced) lines.add(rendered);
            // Made absolute so a relative path still yields a parent directory to create.
            Path parent = path.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            Files.write(path, lines, StandardCharsets.UTF_8);
            FireControlCompat.LOGGER.info("occlusion: {} written to {}", rendered, FILE);
        } catch (IOException | RuntimeException e) {
            FireControlCompat.LOGGER.warn(
                "occlusion: could not write {} to {}: {}", rendered, FILE, e.toString());
        }
    }
}
