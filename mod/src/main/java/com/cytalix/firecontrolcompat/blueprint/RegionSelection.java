/*
 * Holds the two command-clicked corners and turns either them or an external blueprint tool's
 * selection into a region Box. read prefers the tool's selection when both of its corners are set,
 * then the clicked corners, then a partial tool selection. The tool is reached only by reflection:
 * its public static API is tried first, then its private static corner fields. Any failure there
 * yields null instead of an exception.
 */
package com.cytalix.firecontrolcompat.blueprint;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class RegionSelection {

    public static final String SESSION_CLASS =
            "dev.rew1nd.sableschematicapi.tool.client.session.BlueprintToolClientSession";

    /**
     * Corner A is set by the first click and corner B by the second, so B stays null until then;
     * setCommandCorners stores immutable copies.
     */
    private static volatile net.minecraft.core.BlockPos commandA = null;
    private static volatile net.minecraft.core.BlockPos commandB = null;

    private RegionSelection() {}

    public static void setCommandCorners(net.minecraft.core.BlockPos a, net.minecraft.core.BlockPos b) {
        commandA = a == null ? null : a.immutable();
        commandB = b == null ? null : b.immutable();
    }

    public static void clearCommandCorners() {
        commandA = null;
        commandB = null;
    }

    public static boolean hasCommandCornerA() {
        return commandA != null;
    }

    public static boolean hasCommandCorners() {
        return commandA != null && commandB != null;
    }

    public static net.minecraft.core.BlockPos commandCornerA() {
        return commandA;
    }

    /**
     * Builds a block-aligned AABB whose max side is one past the largest block, so it encloses
     * whole blocks. Without B it is the single block at A. Example: A=(0,64,0) and B=(2,63,5) give
     * (0,63,0) to (3,65,6).
     */
    public static net.minecraft.world.phys.AABB commandBox() {
        net.minecraft.core.BlockPos a = commandA;
        if (a == null) return null;
        net.minecraft.core.BlockPos b = commandB == null ? a : commandB;
        return new net.minecraft.world.phys.AABB(
                Math.min(a.getX(), b.getX()),
                Math.min(a.getY(), b.getY()),
                Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()) + 1.0,
                Math.max(a.getY(), b.getY()) + 1.0,
                Math.max(a.getZ(), b.getZ()) + 1.0);
    }

    /**
     * A tool selection with only its start corner loses to clicked corners, even a lone corner A,
     * and is returned only when nothing was clicked. The result is null when neither source has a
     * selection.
     */
    public static Box read() {
        Box fromTool = readTool();
        if (fromTool != null && fromTool.bothCorners()) return fromTool;
        Box fromClicks = readClicks();
        if (fromClicks != null) return fromClicks;
        return fromTool;
    }

    public static boolean available() {
        return load() != null;
    }

    private static Box readTool() {
        Class<?> klass = load();
        if (klass == null) return null;
        Box fromApi = readViaApi(klass);
        if (fromApi != null) return fromApi;
        return readViaFields(klass);
    }

    private static Box readClicks() {
        AABB b = commandBox();
        if (b == null) return null;
        boolean both = hasCommandCorners();
        return new Box(b, "clicks", both, both ? "two-corners" : "start-only");
    }

    private static Class<?> load() {
        try {
            // With initialize=false the class is only looked up and its static initialiser is not
            // run. A missing class gives null, which is what available reports.
            return Class.forName(SESSION_CLASS, false, RegionSelection.class.getClassLoader());
        } catch (Throwable t) {
            return null;
        }
    }

    private static Box readViaApi(Class<?> klass) {
        try {
            // Both methods are invoked with a null receiver, so they must be static. A non-Boolean
            // hasRange result counts as incomplete, and a non-AABB box returns null so that
            // readTool tries the fields.
            Method hasRange = klass.getMethod("hasRange");
            Object box = klass.getMethod("selectionBox").invoke(null);
            if (!(box instanceof AABB aabb)) return null;
            boolean complete = hasRange.invoke(null) instanceof Boolean c && c;
            return new Box(aabb, "sable", complete,
                    complete ? "two-corners via selectionBox()" : "start-only via selectionBox()");
        } catch (Throwable t) {
            BlueprintExporter.LOGGER.info(
                    "region: selection api unavailable ({}) - falling back to the corner fields", t.toString());
            return null;
        }
    }

    private static Box readViaFields(Class<?> klass) {
        try {
            Vec3 start = staticVec3(klass, "start");
            Vec3 end = staticVec3(klass, "end");
            if (start == null) return null;

            // containing floors each coordinate to the block it lies in. A missing end falls back
            // to start, giving a one-block box marked start-only.
            net.minecraft.core.BlockPos startPos = net.minecraft.core.BlockPos.containing(start);
            net.minecraft.core.BlockPos endPos = net.minecraft.core.BlockPos.containing(end == null ? start : end);

            double minX = Math.min(startPos.getX(), endPos.getX());
            double minY = Math.min(startPos.getY(), endPos.getY());
            double minZ = Math.min(startPos.getZ(), endPos.getZ());
            double maxX = Math.max(startPos.getX(), endPos.getX()) + 1.0;
            double maxY = Math.max(startPos.getY(), endPos.getY()) + 1.0;
            double maxZ = Math.max(startPos.getZ(), endPos.getZ()) + 1.0;
            return new Box(new AABB(minX, minY, minZ, maxX, maxY, maxZ), "sable",
                    end != null, end == null ? "start-only via the corner fields" : "two-corners via the corner fields");
        } catch (Throwable t) {
            BlueprintExporter.LOGGER.info("region: selection unreadable ({})", t.toString());
            return null;
        }
    }

    private static Vec3 staticVec3(Class<?> klass, String name) throws ReflectiveOperationException {
        // setAccessible opens private fields, and a null or non-Vec3 value reads as null.
        Field f = klass.getDeclaredField(name);
        f.setAccessible(true);
        Object v = f.get(null);
        return v instanceof Vec3 vec ? vec : null;
    }

    /**
     * Holds a region together with a source label, whether both corners were known, and a readable
     * note on how the region was obtained.
     */
    public record Box(AABB aabb, String source, boolean bothCorners, String detail) {
        public long volume() {
            if (aabb == null) return 0L;
            // Takes the whole-block extent per axis from the floored bounds and clamps negatives
            // to zero. Example: (0,63,0)-(3,65,6) gives 3*2*6 = 36.
            long x = (long) Math.floor(aabb.maxX) - (long) Math.floor(aabb.minX);
            long y = (long) Math.floor(aabb.maxY) - (long) Math.floor(aabb.minY);
            long z = (long) Math.floor(aabb.maxZ) - (long) Math.floor(aabb.minZ);
            return Math.max(0L, x) * Math.max(0L, y) * Math.max(0L, z);
        }

        // Inclusive block coordinates of the box corners
        public String describe() {
            // The max corner is ceil(max)-1, kept no lower than the min. Example:
            // (0,63,0)-(3,65,6) prints (0, 63, 0)..(2, 64, 5).
            if (aabb == null) return "none";
            return String.format(Locale.ROOT, "(%d, %d, %d)..(%d, %d, %d)",
                    (int) Math.floor(aabb.minX), (int) Math.floor(aabb.minY), (int) Math.floor(aabb.minZ),
                    Math.max((int) Math.floor(aabb.minX), (int) Math.ceil(aabb.maxX) - 1),
                    Math.max((int) Math.floor(aabb.minY), (int) Math.ceil(aabb.maxY) - 1),
                    Math.max((int) Math.floor(aabb.minZ), (int) Math.ceil(aabb.maxZ) - 1));
        }
    }
}
