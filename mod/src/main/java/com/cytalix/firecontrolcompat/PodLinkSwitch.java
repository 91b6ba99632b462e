package com.cytalix.firecontrolcompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Switches read once from config/firecontrolcompat-pod.txt.
 *
 * <p>The pod chain switch is ON when the file is absent or unreadable, and OFF only
 * when the file's content starts with {@code off}, {@code false} or {@code 0}.
 */
public final class PodLinkSwitch {
    private static final String FILE = "config/firecontrolcompat-pod.txt";
    /**
     * Each value is read once at class initialization, with every reader opening the file
     * separately. Editing the file later has no effect until a restart.
     */
    private static final boolean ENABLED = read();
    private static final boolean SEAT_VIEW_PORT = readSeatViewPort();
    /** See {@link #lockCameraEnabled()} — off by default. */
    private static final boolean LOCK_CAMERA = readFlag("lockcamera", false);
    /**
     * Camera-flip interpretation: true when the {@code cameraFlipMode} line ends with
     * {@code state}, otherwise the {@code camera} mode.
     */
    private static final boolean FLIP_ON_STATE = readFlipOnState();

    private PodLinkSwitch() {
    }

    public static boolean enabled() {
        return ENABLED;
    }

    public static boolean flipOnState() {
        return FLIP_ON_STATE;
    }

    private static boolean readFlipOnState() {
        try {
            Path path = Path.of(FILE);
            if (!Files.isRegularFile(path)) return false;
            for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String line = raw.trim().toLowerCase().replace(" ", "");
                // The first cameraflipmode line decides. "cameraFlipMode=state" gives true; any
                // other ending, such as "=camera", gives false, as does a missing or unreadable
                // file.
                if (!line.startsWith("cameraflipmode")) continue;
                boolean state = line.endsWith("state");
                FireControlCompat.LOGGER.info("[firecontrolcompat] camera flip mode: {}", state ? "state" : "camera");
                return state;
            }
            return false;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * The {@code lockCamera} config flag; off unless the config turns it on.
     */
    public static boolean lockCameraEnabled() {
        return LOCK_CAMERA;
    }

    private static boolean readFlag(String key, boolean defaultValue) {
        // Absent key/file → defaultValue. Otherwise on/true/1 means on and
        // anything else off.
        try {
            Path path = Path.of(FILE);
            if (!Files.isRegularFile(path)) return defaultValue;
            for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String line = raw.trim().toLowerCase().replace(" ", "");
                // Lines are lower-cased and space-stripped, so the key must be passed in that
                // form. This is a prefix match, so "lockcamera" also matches longer keys that
                // begin with it.
                if (!line.startsWith(key)) continue;
                int eq = line.indexOf('=');
                String value = eq < 0 ? "on" : line.substring(eq + 1).trim();
                // Unlike OcclusionSwitch, any unrecognised value here counts as off, while a key
                // with no '=' counts as on.
                boolean on = value.startsWith("on") || value.startsWith("true") || value.startsWith("1");
                FireControlCompat.LOGGER.info("[firecontrolcompat] {} set to {}", key, on ? "on" : "off");
                return on;
            }
            return defaultValue;
        } catch (IOException | RuntimeException e) {
            return defaultValue;
        }
    }

    /**
     * False when the operator wrote {@code seatViewPort=off} (or a line ending in
     * {@code false} or {@code =0}); on otherwise.
     */
    public static boolean seatViewPortEnabled() {
        return SEAT_VIEW_PORT;
    }

    /**
     * Log the seat-view-port state, as a warning when it is off.
     */
    public static void reportSeatViewPort() {
        if (SEAT_VIEW_PORT) {
            FireControlCompat.LOGGER.info(
                "synaxis: seat-view-port enabled - the plant port will be registered");
        } else {
            FireControlCompat.LOGGER.warn(
                "synaxis: seat-view-port DISABLED by config - no plant port is registered, "
                    + "so Synaxis will never ask for the view angles. Re-enable with "
                    + "`seatViewPort=on` in {}", FILE);
        }
    }

    private static boolean readSeatViewPort() {
        try {
            java.nio.file.Path path = java.nio.file.Path.of(FILE);
            if (!Files.isRegularFile(path)) return true;
            for (String raw : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String line = raw.trim().toLowerCase().replace(" ", "");
                if (!line.startsWith("seatviewport")) continue;
                // This is a suffix test on the whole line. "seatViewPort off" becomes
                // "seatviewportoff" and reads as off, but "seatViewPort=10" does not end in "=0"
                // and stays on.
                boolean off = line.endsWith("off") || line.endsWith("false")
                    || line.endsWith("=0");
                FireControlCompat.LOGGER.info("[firecontrolcompat] seat view port switch: {}",
                    off ? "OFF" : "on");
                return !off;
            }
            return true;
        } catch (IOException | RuntimeException e) {
            FireControlCompat.LOGGER.info(
                "[firecontrolcompat] seat view port switch unreadable, leaving it on: {}",
                e.toString());
            return true;
        }
    }

    private static boolean read() {
        try {
            Path path = Path.of(FILE);
            if (!Files.isRegularFile(path)) {
                // No file: the pod chain stays on.
                return true;
            }
            // This tests the whole file, not a keyed line, so its first non-blank characters
            // decide. A file that begins with "occlusionEnabled=off" leaves the pod chain on.
            String content = Files.readString(path, StandardCharsets.UTF_8).trim().toLowerCase();
            boolean off = content.startsWith("off") || content.startsWith("false") || content.startsWith("0");
            FireControlCompat.LOGGER.info("[firecontrolcompat] pod chain switch: {}", off ? "OFF" : "on");
            return !off;
        } catch (IOException | RuntimeException e) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] pod chain switch unreadable, leaving it on: {}", e.toString());
            return true;
        }
    }
}
