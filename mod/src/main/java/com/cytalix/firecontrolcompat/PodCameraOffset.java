/*
 * Reads pod camera settings from config/firecontrolcompat-pod.txt once at class load: a
 * right/up/forward offset, a spin angle, a flip axis, and yaw and pitch offsets. It then applies
 * them to vectors. apply and local both build a horizontal frame from the block's facing property;
 * apply adds the configured offset in that frame to a camera position, and local projects a world
 * vector onto the frame. spin turns a position about the vertical line through the nearest
 * structure centre, and gives up when no centre lies within MAX_SANE_OFFSET. Each reader falls
 * back to zero or null when the file is missing or reading fails.
 */
package com.cytalix.firecontrolcompat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

/** Pod camera adjustments read from the pod config file. */
public final class PodCameraOffset {

    private PodCameraOffset() {}

    private static final String FILE = "config/firecontrolcompat-pod.txt";
    private static final Vec3 OFFSET = readOffset();

    public static boolean active() {
        // True when OFFSET is not the Vec3.ZERO instance that readOffset returns without a usable
        // line, or when the spin is not a whole number of turns to within 0.001 degree.
        return OFFSET != Vec3.ZERO || Math.abs(SPIN % 360.0) > 1.0E-3;
    }

    private static final double SPIN = readSpin();

    public static double spin() {
        return SPIN;
    }

    /**
     * Rotates pos by SPIN degrees about the vertical line through the centre that centreNear
     * picks, keeping y. With SPIN 90 and pos one block east of the centre (dx 1, dz 0), cos is
     * about 0 and sin is 1, so the result lands one block south (dz 1). Null inputs, a whole-turn
     * spin or no usable centre return pos unchanged.
     */
    public static Vec3 spin(Vec3 pos, Level level, BlockPos structure) {
        if (pos == null || structure == null) return pos;
        if (Math.abs(SPIN % 360.0) < 1.0E-3) return pos;
        Vec3 centre = centreNear(pos, level, structure);
        if (centre == null) return pos;
        double dx = pos.x - centre.x;
        double dz = pos.z - centre.z;
        double rad = Math.toRadians(SPIN);
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        return new Vec3(
                centre.x + dx * cos - dz * sin,
                pos.y,
                centre.z + dx * sin + dz * cos);
    }

    public static Vec3 offset() {
        return OFFSET;
    }

    /**
     * Turns OFFSET from pod-local right/up/forward into world space using the block's horizontal
     * facing, then adds it to renderCamera. Facing north gives forward (0,0,-1) and right (1,0,0),
     * so an offset of (1,2,3) adds (1,2,-3).
     */
    public static Vec3 apply(Vec3 renderCamera, BlockState state) {
        if (renderCamera == null || OFFSET == Vec3.ZERO) {
            return renderCamera;
        }
        Direction facing = facing(state);
        Vec3 horizontalForward = new Vec3(facing.getStepX(), 0.0, facing.getStepZ());
        // Up or down facing has no horizontal step, so the frame falls back to south; right then
        // comes out as (-1,0,0).
        if (horizontalForward.lengthSqr() < 1.0E-6) {
            horizontalForward = new Vec3(0.0, 0.0, 1.0);
        }
        Vec3 forward = horizontalForward.normalize();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 right = forward.cross(up).normalize();

        Vec3 delta = forward.scale(OFFSET.z).add(up.scale(OFFSET.y)).add(right.scale(OFFSET.x));
        return renderCamera.add(delta);
    }

    /**
     * Uses the first DirectionProperty named facing; a null state, or a block without one, counts
     * as north.
     */
    public static Direction facing(BlockState state) {
        if (state != null) {
            for (Property<?> property : state.getProperties()) {
                if (property instanceof DirectionProperty directionProperty
                        && property.getName().equals("facing")) {
                    return state.getValue(directionProperty);
                }
            }
        }
        return Direction.NORTH;
    }

    /**
     * Projects world onto the same frame apply builds, but returns the components in forward,
     * right, up order, not the right, up, forward order OFFSET uses. A null vector gives zero.
     */
    public static Vec3 local(Vec3 world, BlockState state) {
        if (world == null) return Vec3.ZERO;
        Direction facing = facing(state);
        Vec3 horizontalForward = new Vec3(facing.getStepX(), 0.0, facing.getStepZ());
        if (horizontalForward.lengthSqr() < 1.0E-6) horizontalForward = new Vec3(0.0, 0.0, 1.0);
        Vec3 forward = horizontalForward.normalize();
        Vec3 up = new Vec3(0.0, 1.0, 0.0);
        Vec3 right = forward.cross(up).normalize();
        return new Vec3(world.dot(forward), world.dot(right), world.dot(up));
    }

    /**
     * Picks whichever of the sub-level world centre and the block centre of structure is closer to
     * pos, skipping a null candidate. A centre 3.2 blocks away is used. Past MAX_SANE_OFFSET the
     * method logs once and returns null.
     */
    private static Vec3 centreNear(Vec3 pos, Level level, BlockPos structure) {
        Vec3 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Vec3 candidate : new Vec3[]{
                SubLevelPositions.worldCenter(level, structure),
                Vec3.atCenterOf(structure)
        }) {
            if (candidate == null) continue;
            double distance = candidate.distanceTo(pos);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = candidate;
            }
        }
        if (best == null || bestDistance > MAX_SANE_OFFSET) {
            if (!warned) {
                warned = true;
                FireControlCompat.LOGGER.info(
                        "[firecontrolcompat] pod camera frames do not line up (nearest centre {} blocks away), leaving the camera where fire control put it",
                        String.format(Locale.ROOT, "%.1f", bestDistance));
            }
            return null;
        }
        return best;
    }

    /**
     * Set the first time centreNear rejects a centre, so that message is logged only once while
     * the class stays loaded.
     */
    private static boolean warned;

    public static boolean flips() { return FLIP != null; }

    public static boolean flipsPitch() {
        return FLIP != null && FLIP.contains("pitch");
    }

    public static String flipAxis() { return FLIP; }

    /**
     * Half turn about the named axis, which changes the sign of the other two components. The
     * switch is on FLIP's axis letter, so "x,pitch" turns about x as "x" does; the default arm
     * covers "y" and every other value FLIP can hold.
     */
    public static Vec3 flip(Vec3 offset) {
        if (offset == null || FLIP == null) {
            return offset;
        }
        return switch (FLIP.charAt(0)) {
            case 'x' -> new Vec3(offset.x, -offset.y, -offset.z);
            case 'z' -> new Vec3(-offset.x, -offset.y, offset.z);
            default -> new Vec3(-offset.x, offset.y, -offset.z);
        };
    }

    /**
     * Holds x, z or y, each optionally followed by ",pitch", or null when no flip is set.
     */
    private static final String FLIP = readFlip();

    private static String readFlip() {
        try {
            Path path = Path.of(FILE);
            if (!Files.isRegularFile(path)) {
                return null;
            }
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                // Lowercased, so the key matches in any case, and the first line starting with
                // cameraflip, other than a cameraflipmode line, decides. A line with no '=' means
                // y, and so does a value that does not start with x, z, off, false or 0.
                String key = line.trim().toLowerCase();
                if (!key.startsWith("cameraflip") || key.startsWith("cameraflipmode")) continue;
                int e = key.indexOf('=');
                String value = e < 0 ? "y" : key.substring(e + 1).trim();
                // A value such as "zpitch" or "z pitch" becomes "z,pitch"; only the y results are
                // logged.
                if (value.startsWith("x")) return value.contains("pitch") ? "x,pitch" : "x";
                if (value.startsWith("z")) return value.contains("pitch") ? "z,pitch" : "z";
                if (value.startsWith("off") || value.startsWith("false") || value.startsWith("0")) return null;
                String axis = value.contains("pitch") ? "y,pitch" : "y";
                FireControlCompat.LOGGER.info("[firecontrolcompat] pod view direction turned: {}", axis);
                return axis;
            }
            return null;
        } catch (IOException | RuntimeException e) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] cameraFlip unreadable: {}", e.toString());
            return null;
        }
    }

    private static double readSpin() {
        try {
            Path path = Path.of(FILE);
            if (!Files.isRegularFile(path)) {
                return 0.0;
            }
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String key = line.trim();
                // Matched case-sensitively and without removing spaces, unlike readAngle. Lines
                // lacking '=' are skipped, and "cameraSpin = 90" gives 90.0.
                if (!key.startsWith("cameraSpin")) {
                    continue;
                }
                int e = key.indexOf('=');
                if (e < 0) {
                    continue;
                }
                // A value that is not a number throws, which ends the whole read and leaves the
                // spin at 0.
                double degrees = Double.parseDouble(key.substring(e + 1).trim());
                FireControlCompat.LOGGER.info("[firecontrolcompat] pod camera spin set to {} degrees", degrees);
                return degrees;
            }
            return 0.0;
        } catch (IOException | RuntimeException e) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] pod camera spin unreadable, leaving it alone: {}",
                    e.toString());
            return 0.0;
        }
    }

    private static Vec3 readOffset() {
        try {
            Path path = Path.of(FILE);
            if (!Files.isRegularFile(path)) {
                return Vec3.ZERO;
            }
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String key = line.trim();
                if (!key.startsWith("cameraOffset")) {
                    continue;
                }
                int e = key.indexOf('=');
                if (e < 0) {
                    continue;
                }
                // Splits "cameraOffset = 1, 2, 3" into right 1, up 2, forward 3. A line with fewer
                // than three parts is skipped, and parts after the third are ignored.
                String[] parts = key.substring(e + 1).split(",");
                if (parts.length < 3) {
                    continue;
                }
                // A part that is not a number throws, so the catch returns Vec3.ZERO and later
                // lines are not read.
                Vec3 offset = new Vec3(Double.parseDouble(parts[0].trim()),
                        Double.parseDouble(parts[1].trim()),
                        Double.parseDouble(parts[2].trim()));
                FireControlCompat.LOGGER.info(
                        "[firecontrolcompat] pod camera offset set to right={} up={} forward={}",
                        offset.x, offset.y, offset.z);
                return offset;
            }
            return Vec3.ZERO;
        } catch (IOException | RuntimeException e) {
            FireControlCompat.LOGGER.info("[firecontrolcompat] pod camera offset unreadable: {}", e.toString());
            return Vec3.ZERO;
        }
    }

    private static final double YAW_OFFSET = readAngle("camerayawoffset");

    private static final double PITCH_OFFSET = readAngle("camerapitchoffset");

    public static double yawOffset() { return YAW_OFFSET; }

    public static double pitchOffset() { return PITCH_OFFSET; }

    /**
     * True when either angle offset is non-zero.
     */
    public static boolean offsets() { return YAW_OFFSET != 0.0 || PITCH_OFFSET != 0.0; }

    /**
     * Lowercases and strips spaces before matching, so "cameraYawOffset = 15" is read under the
     * key camerayawoffset as 15.0. A line without '=' is skipped, and an unparsable number gives
     * 0.
     */
    private static double readAngle(String wanted) {
        try {
            Path path = Path.of(FILE);
            if (!Files.isRegularFile(path)) return 0.0;
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String key = line.trim().toLowerCase().replace(" ", "");
                if (!key.startsWith(wanted)) continue;
                int e = key.indexOf('=');
                if (e < 0) continue;
                double degrees = Double.parseDouble(key.substring(e + 1).trim());
                FireControlCompat.LOGGER.info("[firecontrolcompat] {} set to {} degrees", wanted, degrees);
                return degrees;
            }
            return 0.0;
        } catch (IOException | RuntimeException e) {
            return 0.0;
        }
    }

    /**
     * Furthest distance, in blocks, that a chosen centre may lie from the position before spin
     * gives up.
     */
    private static final double MAX_SANE_OFFSET = 8.0;
}
