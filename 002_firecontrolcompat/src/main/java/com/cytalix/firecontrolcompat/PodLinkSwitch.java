/*
 * Reads on/off switches for the pod chain from config/firecontrolcompat-pod.txt, the same file
 * PodCameraOffset reads its camera settings from. Each switch is a static final filled by its own
 * reader when the class first loads. Each reader opens the file separately, so a change takes
 * effect only after a restart. A missing file, an I/O error or a runtime exception gives the
 * switch its default. Readers that scan line by line stop at the first line that matches their
 * key.
 */
package com.cytalix.firecontrolcompat;

/**
 * The {@code pod} chain's switch, read from
 * {@code config/firecontrolcompat-pod.txt}. Put {@code off} in that file and
 * restart to turn it off.
 *
 * <p>It defaults to ON.
 */
public final class PodLinkSwitch {

    private PodLinkSwitch() {
    }

    private static final String FILE = "config/firecontrolcompat-pod.txt";
    private static final boolean ENABLED = read();

    /** The {@code lockCamera} key. Defaults to OFF. */
    private static final boolean LOCK_CAMERA = readFlag("lockcamera", false);
    /**
     * Filled from a cameraFlipMode line; false means the cameraFlip keys follow the camera, true
     * the pod's state.
     */
    private static final boolean FLIP_ON_STATE = readFlipOnState();

    public static boolean enabled() {
        return ENABLED;
    }

    /** Whether the cameraFlip keys listen to the pod's state or to the camera. Off by default. */
    public static boolean flipOnState() {
        return FLIP_ON_STATE;
    }

    private static boolean readFlipOnState() {
        try {
            java.nio.file.Path path = java.nio.file.Path.of(FILE);
            if (!java.nio.file.Files.isRegularFile(path)) return false;
            for (String line : java.nio.file.Files.readAllLines(path, java.nio.charset.StandardCharsets.UTF_8)) {
                // Lowercasing and dropping spaces turns "cameraFlipMode = state" into
                // "cameraflipmode=state", which ends in state and gives true; any other ending, or
                // no such line, gives false.
                String key = line.trim().toLowerCase().replace(" ", "");
                if (!key.startsWith("cameraflipmode")) continue;
                boolean state = key.endsWith("state");
                FireControlCompat.LOGGER.info(
                        "[firecontrolcompat] camera flip mode: {}", state ? "state" : "camera");
                return state;
            }
            return false;
        } catch (java.io.IOException | RuntimeException e) {
            return false;
        }
    }

    public static boolean lockCameraEnabled() {
        return LOCK_CAMERA;
    }

    /**
     * The first line that starts with key, after lowercasing and removing spaces, decides. A bare
     * key with no '=' counts as on. Otherwise the value must start with on, true or 1, so
     * "lockCamera = yes" reads as off. With no matching line the result is dflt.
     */
    private static boolean readFlag(String key, boolean dflt) {
        try {
            java.nio.file.Path path = java.nio.file.Path.of(FILE);
            if (!java.nio.file.Files.isRegularFile(path)) return dflt;
            for (String line : java.nio.file.Files.readAllLines(path, java.nio.charset.StandardCharsets.UTF_8)) {
                String trimmed = line.trim().toLowerCase().replace(" ", "");
                if (!trimmed.startsWith(key)) continue;
                int e = trimmed.indexOf('=');
                String value = e < 0 ? "on" : trimmed.substring(e + 1).trim();
                boolean on = value.startsWith("on") || value.startsWith("true") || value.startsWith("1");
                FireControlCompat.LOGGER.info("[firecontrolcompat] {} set to {}", key, on ? "on" : "off");
                return on;
            }
            return dflt;
        } catch (java.io.IOException | RuntimeException e) {
            return dflt;
        }
    }

    /**
     * The seat view port switch. Defaults on, also if the file cannot be read.
     */
    private static final boolean SEAT_VIEW_PORT = readSeatViewPort();

    public static boolean seatViewPortEnabled() {
        return SEAT_VIEW_PORT;
    }

    private static boolean readSeatViewPort() {
        try {
            java.nio.file.Path path = java.nio.file.Path.of(FILE);
            if (!java.nio.file.Files.isRegularFile(path)) return true;
            for (String line : java.nio.file.Files.readAllLines(path, java.nio.charset.StandardCharsets.UTF_8)) {
                String key = line.trim().toLowerCase().replace(" ", "");
                if (!key.startsWith("seatviewport")) continue;
                // Only the end of the whole line is tested, so "seatViewPort = off" turns the port
                // off, while a bare "seatViewPort" or any other ending leaves it on.
                boolean off = key.endsWith("off") || key.endsWith("false") || key.endsWith("=0");
                FireControlCompat.LOGGER.info("[firecontrolcompat] seat view port switch: {}", off ? "OFF" : "on");
                return !off;
            }
            return true;
        } catch (java.io.IOException | RuntimeException e) {
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] seat view port switch unreadable, leaving it on: {}", e.toString());
            return true;
        }
    }

    private static boolean read() {
        try {
            java.nio.file.Path path = java.nio.file.Path.of(FILE);
            if (!java.nio.file.Files.isRegularFile(path)) return true;
            String text = java.nio.file.Files.readString(path, java.nio.charset.StandardCharsets.UTF_8)
                    .trim().toLowerCase();
            // Only the start of the whole file is tested. A file whose first text is "off" turns
            // the chain off even if key lines follow, while a file that opens with a line like
            // cameraSpin=90 leaves it on.
            boolean off = text.startsWith("off") || text.startsWith("false") || text.startsWith("0");
            FireControlCompat.LOGGER.info("[firecontrolcompat] pod chain switch: {}", off ? "OFF" : "on");
            return !off;
        } catch (java.io.IOException | RuntimeException e) {
            FireControlCompat.LOGGER.info(
                    "[firecontrolcompat] pod chain switch unreadable, leaving it on: {}", e.toString());
            return true;
        }
    }
}
