/*
 * Records the geometry the client draws during one short window and writes it out as an OBJ model
 * with an MTL file and PNG textures. arm resets the shared static state and opens a cube around
 * the player. wrap then hands back a Recorder for each VertexConsumer it is given, and the
 * Recorder copies finished quads into a Group keyed by render type name and texture. tick must run
 * once per tick while recording; it closes the window on the first tick after any draw was seen,
 * or after a timeout. close totals the groups, calls write for the files and clears the geometry,
 * so arm must run again before the next capture.
 */
package com.cytalix.firecontrolcompat.blueprint.capture;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.blueprint.BlueprintBake;
import com.cytalix.firecontrolcompat.blueprint.BlueprintExporter;

import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class CaptureExport {
    /**
     * Cap on recorded vertices per group, checked in Recorder.record before each quad; 2,000,000
     * vertices is 500,000 quads, and quads beyond it are only counted in limitHits.
     */
    private static final int MAX_VERTICES = 2_000_000;
    /**
     * Ticks the window may stay open without any draw before tick closes it with reason "timeout".
     */
    private static final int MAX_TICKS = 40;
    /**
     * Output path of the block atlas PNG, relative to the export directory; it is also the map_Kd
     * every material falls back to.
     */
    private static final String ATLAS_MTL_PATH = "textures/blocks_atlas_capture.png";
    /**
     * Finds a namespaced png location inside a render type's text, such as the "a:b/c.png" part of
     * "X[Y a:b/c.png]"; only lower-case letters, digits and _.- match, plus / in the path.
     */
    private static final Pattern LOCATION_PATTERN =
            Pattern.compile("([a-z0-9_.-]+:[a-z0-9_./-]+\\.png)");

    /**
     * Window state shared by every static method; arm resets all of it and close clears the part
     * that holds geometry.
     */
    private static boolean recording;
    private static int ticksOpen;
    private static String name = "capture";
    private static AABB region = null;
    /**
     * Clamped radius of the last arm, kept only for the close log.
     */
    private static double radiusUsed = 24.0;
    /**
     * Quads refused because their group was already at MAX_VERTICES, summed over all groups.
     */
    private static int limitHits;
    /**
     * Set by wrap on the first consumer it wraps; tick then closes the window, even if no quad was
     * recorded.
     */
    private static boolean sawDraw;
    private static boolean viaBufferSource;
    private static boolean viaDispatcher;
    /**
     * Sanitised type name of the first wrapped render type, used in the logs; hitLogged keeps it
     * from being overwritten.
     */
    private static String firstHitType = "";
    private static boolean hitLogged;
    private static boolean missLogged;
    /**
     * Ticks without any draw after which tick logs, once, why nothing was captured.
     */
    private static final int REPORT_AFTER_TICKS = 20;
    /**
     * Set when wrap threw, so the logs report an exception instead of a missing render.
     */
    private static boolean wrapFailed;

    /**
     * One Group per "typeName|texture" key, in first-seen order, which is also the order objects
     * appear in the obj and mtl.
     */
    private static final Map<String, Group> GROUPS = new LinkedHashMap<>();
    private static final LinkedHashSet<String> SEEN_TYPES = new LinkedHashSet<>();
    /**
     * How often each material base name has been handed out, so uniqueMaterial can add a numeric
     * suffix.
     */
    private static final Map<String, Integer> MATERIAL_COUNTS = new HashMap<>();
    /**
     * Maps a texture location to its relative png path, with "" meaning it could not be written;
     * saveTexture uses it so each texture is copied at most once per window.
     */
    private static final Map<String, String> TEX_FILES = new LinkedHashMap<>();

    private CaptureExport() {
    }

    public static boolean isRecording() {
        return recording;
    }

    /**
     * Same as the three-argument arm, with "command" logged as the reason.
     */
    public static boolean arm(String requested, double radius) {
        return arm(requested, radius, "command");
    }

    /**
     * Opens a window named requested, with a cube of half-size radius around the player. The
     * radius clamps to [2, 256], so 1 becomes 2 and 500 becomes 256; with r = 24 and the player at
     * (10, 64, -5), the region runs from (-14, 40, -29) to (34, 88, 19). Returns false without
     * recording when there is no client or player, or when anything throws.
     */
    public static boolean arm(String requested, double radius, String reason) {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.player == null) {
                BlueprintExporter.LOGGER.warn("capture: arm failed reason=not-in-game name={}", requested);
                return false;
            }
            // A null or blank name falls back to "capture", which also names the output directory
            // and files.
            name = requested == null || requested.isBlank() ? "capture" : requested;
            Vec3 p = mc.player.position();
            double r = Math.max(2.0D, Math.min(256.0D, radius));
            radiusUsed = r;
            region = new AABB(p.x - r, p.y - r, p.z - r, p.x + r, p.y + r, p.z + r);
            // Every collection and flag is reset before recording becomes true, so nothing from an
            // earlier window carries into this one.
            GROUPS.clear();
            SEEN_TYPES.clear();
            MATERIAL_COUNTS.clear();
            TEX_FILES.clear();
            limitHits = 0;
            ticksOpen = 0;
            sawDraw = false;
            viaBufferSource = false;
            viaDispatcher = false;
            firstHitType = "";
            hitLogged = false;
            missLogged = false;
            wrapFailed = false;
            recording = true;
            // These calls run after recording = true but still inside the try, so if one throws,
            // the catch turns recording back off.
            CaptureScope.reset();
            rememberName(name);
            BlueprintExporter.LOGGER.info("capture: armed name={} radius={} player={} reason={}",
                    name,
                    String.format(Locale.ROOT, "%.1f", r),
                    String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", p.x, p.y, p.z),
                    reason == null || reason.isBlank() ? "unknown" : reason);
            BlueprintExporter.LOGGER.info("capture: open radius={} region={} groups=0 limit={}",
                    String.format(Locale.ROOT, "%.1f", r),
                    String.format(Locale.ROOT, "[%.1f, %.1f, %.1f .. %.1f, %.1f, %.1f]",
                            region.minX, region.minY, region.minZ, region.maxX, region.maxY, region.maxZ),
                    MAX_VERTICES);
            BlueprintExporter.LOGGER.info("capture-hook: present={} target=MultiBufferSource$BufferSource#getBuffer {}",
                    CaptureHooks.bufferSourceHooked(), CaptureHooks.describe());
            // Which doors exist on this build.
            BlueprintExporter.LOGGER.info("capture-hook: target-methods getBuffer-class={} entity-dispatcher={} block-entity-dispatcher={} note={}",
                    CaptureHooks.methodCount(CaptureHooks.BUFFER_SOURCE),
                    CaptureHooks.methodCount(CaptureHooks.ENTITY_DISPATCHER),
                    CaptureHooks.methodCount(CaptureHooks.BLOCK_ENTITY_DISPATCHER),
                    CaptureHooks.bufferSourceHooked()
                            ? "the per-render-type door is hooked"
                            : "the per-render-type door is NOT hooked - the dispatcher door carries this window (block entities + entities only)");
            return true;
        } catch (Throwable t) {
            // With recording cleared, wrap passes consumers through untouched.
            recording = false;
            region = null;
            BlueprintExporter.LOGGER.warn("capture: arm failed reason={}:{} name={}",
                    t.getClass().getSimpleName(), t.getMessage(), requested);
            return false;
        }
    }

    /**
     * Advances the open window by one tick and does nothing unless recording. Once a draw has been
     * seen it closes with "frame-end". Otherwise it logs the likely cause once at
     * REPORT_AFTER_TICKS and closes with "timeout" at MAX_TICKS; with no draw at all, tick 20 logs
     * the miss and tick 40 closes.
     */
    public static void tick() {
        if (!recording) return;
        ticksOpen++;
        if (!sawDraw && ticksOpen >= REPORT_AFTER_TICKS && !missLogged) {
            missLogged = true;
            // Cause order: a recorder exception wins, then whether the buffer-source hook is
            // present at all.
            String reason = wrapFailed
                    ? "recorder-exception"
                    : (CaptureHooks.bufferSourceHooked()
                    ? "no-geometry-through-getBuffer"
                    : "getBuffer-hook-absent");
            BlueprintExporter.LOGGER.warn("capture: hook not hit reason={} ticks={} {} first-hit-type=none",
                    reason, ticksOpen, CaptureHooks.describe());
        }
        if (sawDraw || ticksOpen >= MAX_TICKS) {
            if (!sawDraw) {
                BlueprintExporter.LOGGER.warn("capture: no frame captured ticks={} cause={} name={}",
                        ticksOpen, wrapFailed ? "exception" : "no-render", name);
            }
            close(sawDraw ? "frame-end" : "timeout");
        }
    }

    /**
     * Uses via "buffer-source", which wrap counts as the buffer-source door.
     */
    public static VertexConsumer wrap(VertexConsumer delegate, RenderType renderType) {
        return wrap(delegate, renderType, "buffer-source");
    }

    /**
     * Wrap a consumer handed out for {@code renderType} so its quads are recorded.
     *
     * <p>{@code via} names the door that produced it - {@code dispatcher} for the dispatcher
     * door, anything else counts as the buffer source. If anything goes wrong the delegate is
     * returned unchanged.
     */
    public static VertexConsumer wrap(VertexConsumer delegate, RenderType renderType, String via) {
        // Outside a window, or with nothing to wrap, the consumer passes through. A consumer that
        // is already a Recorder is not wrapped again, so no quad is recorded twice.
        if (!recording || delegate == null || renderType == null) return delegate;
        if (delegate instanceof Recorder) return delegate;
        try {
            String typeName = typeName(renderType);
            SEEN_TYPES.add(typeName);
            ResourceLocation tex = locationOf(renderType);
            // One type name with two textures yields two groups, such as "entity_cutout|a:x.png"
            // and "entity_cutout|a:y.png", whose materials become M_cap_entity_cutout and
            // M_cap_entity_cutout_2.
            String key = typeName + "|" + (tex == null ? "-" : tex.toString());
            Group group = GROUPS.get(key);
            if (group == null) {
                group = new Group(typeName, tex, renderType, uniqueMaterial(typeName));
                GROUPS.put(key, group);
            }
            // Any successful wrap counts as a draw for tick, whether or not quads follow.
            sawDraw = true;
            if ("dispatcher".equals(via)) viaDispatcher = true; else viaBufferSource = true;
            if (!hitLogged) {
                hitLogged = true;
                firstHitType = typeName;
                BlueprintExporter.LOGGER.info("capture: hook hit type={} via={} {}",
                        typeName, via, CaptureHooks.describe());
            }
            return new Recorder(delegate, group);
        } catch (Throwable t) {
            // On any failure the caller keeps its original consumer, so rendering goes on; only
            // the flag records the failure.
            wrapFailed = true;
            return delegate;
        }
    }

    /**
     * Summarises which doors produced wrapped consumers, for the close logs.
     */
    private static String via() {
        if (viaBufferSource && viaDispatcher) return "both";
        if (viaBufferSource) return "getBuffer";
        if (viaDispatcher) return "dispatcher";
        return "none";
    }

    /**
     * Prefers the render type's "name" field. Otherwise it takes toString and cuts at the first
     * '[' and after the last '.', so "a.b.Foo[x]" gives "Foo". Any character other than a letter,
     * digit or '_' becomes '_', so the result can serve as an obj object name and a material name.
     */
    private static String typeName(RenderType type) {
        try {
            String shardName = shardName(type);
            if (shardName != null && !shardName.isEmpty()) {
                return shardName.replaceAll("[^A-Za-z0-9_]", "_");
            }
            String s = String.valueOf(type);
            int bracket = s.indexOf('[');
            String head = bracket >= 0 ? s.substring(0, bracket) : s;
            int dot = head.lastIndexOf('.');
            if (dot >= 0) head = head.substring(dot + 1);
            return head.replaceAll("[^A-Za-z0-9_]", "_");
        } catch (Throwable t) {
            return "unknown";
        }
    }

    /**
     * The first use of a base returns it unchanged and later uses append the count, so three
     * groups of type "solid" get M_cap_solid, M_cap_solid_2 and M_cap_solid_3.
     */
    private static String uniqueMaterial(String typeName) {
        String base = "M_cap_" + typeName;
        int count = MATERIAL_COUNTS.merge(base, 1, Integer::sum);
        return count == 1 ? base : base + "_" + count;
    }

    /** Quads of one render type and texture; each quad is 4 vertices of {x, y, z, u, v, nx, ny, nz}. */
    private static final class Group {
        final String type;
        final ResourceLocation location;
        final RenderType renderType;
        final String material;
        final List<float[][]> quads = new ArrayList<>();
        /** Owner id per quad, parallel to quads - captured when the quad is recorded. */
        final List<String> owners = new ArrayList<>();
        /**
         * Quads rejected by the region test, summed into the close log.
         */
        int dropped;

        Group(String type, ResourceLocation location, RenderType renderType, String material) {
            this.type = type;
            this.location = location;
            this.renderType = renderType;
            this.material = material;
        }
    }

    /**
     * Passes every call through to the delegate and copies the position, uv and normal of each run
     * of four vertices into its group. A vertex's attributes arrive after its addVertex, so the
     * first three corners are stored when the next addVertex starts. The fourth corner is recorded
     * at once and patched later through tail.
     */
    private static final class Recorder implements VertexConsumer {
        private final VertexConsumer delegate;
        private final Group group;
        /**
         * Scratch buffer for the quad being built; record copies it, so it is reused for every
         * quad.
         */
        private final float[][] quad = new float[4][8];
        /**
         * Index of the next corner to fill in quad, from 0 to 3.
         */
        private int corner;
        /**
         * True while the current vertex has a position but has not yet been stored in quad.
         */
        private boolean pending;
        /**
         * Attributes of the current vertex; uv and normal reset to zero on each addVertex, so a
         * vertex that never receives them records zeros.
         */
        private float x, y, z, u, v, nx, ny, nz;
        /** The recorded copy of the last quad's fourth vertex, while its uv and normal may still arrive. */
        private float[] tail;

        Recorder(VertexConsumer delegate, Group group) {
            this.delegate = delegate;
            this.group = group;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // the previous vertex is complete once the next one starts
            if (pending) {
                // For one quad, the 2nd, 3rd and 4th addVertex calls store corners 0, 1 and 2
                // here, and the 4th call then reaches corner == 3 below.
                float[] slot = quad[corner++];
                slot[0] = this.x;
                slot[1] = this.y;
                slot[2] = this.z;
                slot[3] = u;
                slot[4] = v;
                slot[5] = nx;
                slot[6] = ny;
                slot[7] = nz;
            }
            delegate.addVertex(x, y, z);
            this.x = x;
            this.y = y;
            this.z = z;
            u = 0f;
            v = 0f;
            this.nx = 0f;
            this.ny = 0f;
            this.nz = 0f;
            pending = true;
            // tail belongs to the previous quad; dropping it keeps uv or normal meant for this new
            // vertex out of the old copy.
            tail = null;
            // The fourth vertex completes the quad at once, so the last quad does not wait for a
            // next vertex; its uv and normal are written into the recorded copy as they arrive.
            if (corner == 3) {
                float[] slot = quad[corner];
                // Zeroed because this vertex's uv and normal arrive later through tail; pending =
                // false keeps the next addVertex from storing this vertex a second time.
                Arrays.fill(slot, 0f);
                slot[0] = x;
                slot[1] = y;
                slot[2] = z;
                corner = 0;
                pending = false;
                record();
            }
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            delegate.setColor(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            delegate.setUv(u, v);
            this.u = u;
            this.v = v;
            // tail is set only right after a recorded fourth vertex, so these values patch that
            // vertex's copy.
            if (tail != null) {
                tail[3] = u;
                tail[4] = v;
            }
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // Overlay and light coordinates, like color, are forwarded but not recorded.
            delegate.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            delegate.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float nx, float ny, float nz) {
            delegate.setNormal(nx, ny, nz);
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            if (tail != null) {
                tail[5] = nx;
                tail[6] = ny;
                tail[7] = nz;
            }
            return this;
        }

        /**
         * The limit is checked first, so a full group counts a limit hit even for quads outside
         * the region. A quad inside the region is deep-copied, because quad is reused, and its
         * fourth corner becomes tail. If the quad is refused, tail stays null and later uv or
         * normal calls change only the current fields.
         */
        private void record() {
            // The limit is per group: a group holding 500,000 quads refuses more while other
            // groups still fill.
            if (group.quads.size() * 4L >= MAX_VERTICES) {
                limitHits++;
                return;
            }
            if (region != null && !inside(quad)) {
                group.dropped++;
                return;
            }
            float[][] copy = new float[4][8];
            for (int vertex = 0; vertex < 4; vertex++) {
                System.arraycopy(quad[vertex], 0, copy[vertex], 0, 8);
            }
            group.quads.add(copy);
            tail = copy[3];
            // owner and counts are taken on the thread that draws the quad
            String owner = CaptureScope.current();
            // An empty string stands for no owner, so owners stays the same length as quads.
            group.owners.add(owner == null ? "" : owner);
            CaptureScope.noteQuad();
            CaptureScope.noteRenderType(group.type);
        }

        /**
         * All four corners must lie in the region widened by half a block on every side; with maxX
         * = 34, x = 34.4 passes and x = 34.6 fails.
         */
        private static boolean inside(float[][] quad) {
            for (float[] v : quad) {
                if (v[0] < region.minX - 0.5D || v[0] > region.maxX + 0.5D
                        || v[1] < region.minY - 0.5D || v[1] > region.maxY + 0.5D
                        || v[2] < region.minZ - 0.5D || v[2] > region.maxZ + 0.5D) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Ends the window and writes the result; a second call does nothing because recording is
     * already false. Groups without quads are left out of both the totals and write, and with no
     * faces at all no file is written. Any exception is logged, and the finally block clears the
     * geometry in every case.
     */
    public static void close(String reason) {
        if (!recording) return;
        // Cleared first, so wrap stops recording while the files are written.
        recording = false;
        long t0 = System.currentTimeMillis();
        try {
            int verts = 0;
            int faces = 0;
            int groupCount = 0;
            int dropped = 0;
            for (Group g : GROUPS.values()) {
                if (g.quads.isEmpty()) continue;
                groupCount++;
                verts += g.quads.size() * 4;
                faces += g.quads.size();
                dropped += g.dropped;
            }
            if (faces == 0) {
                BlueprintExporter.LOGGER.info("capture: close reason={} verts=0 faces=0 materials=0 dropped={} atlas=false via={}",
                        reason, dropped, via());
                BlueprintExporter.LOGGER.warn("capture: nothing recorded - the per-block export is unaffected (no geometry reached the"
                                + " recording consumer; groups seen={} hook={} via={} first-hit-type={})",
                        SEEN_TYPES,
                        CaptureHooks.bufferSourceHooked() ? "getBuffer" : "absent",
                        via(),
                        firstHitType.isEmpty() ? "none" : firstHitType);
                return;
            }
            // An exception from write skips the summary log and lands in the catch.
            boolean atlasOk = write();
            int textures = 0;
            // Only textures that were written count; "" entries mark failures.
            for (String file : TEX_FILES.values()) if (!file.isEmpty()) textures++;
            BlueprintExporter.LOGGER.info("capture: close reason={} verts={} faces={} materials={} dropped={}"
                            + " limit_hits={} radius={} atlas={} textures={} groups={} ms={} via={} first-hit-type={}",
                    reason, verts, faces, groupCount, dropped, limitHits,
                    String.format(Locale.ROOT, "%.1f", radiusUsed), atlasOk, textures, SEEN_TYPES,
                    System.currentTimeMillis() - t0, via(),
                    firstHitType.isEmpty() ? "none" : firstHitType);
        } catch (Throwable t) {
            BlueprintExporter.LOGGER.error("capture: write failed", t);
        } finally {
            // cleared only once write() is done with them
            CaptureScope.summarise();
            GROUPS.clear();
            SEEN_TYPES.clear();
            MATERIAL_COUNTS.clear();
            TEX_FILES.clear();
            region = null;
            ticksOpen = 0;
            sawDraw = false;
            wrapFailed = false;
        }
    }

    /**
     * Writes the obj, the block atlas and the mtl.
     *
     * @return whether the block atlas was written
     */
    private static boolean write() throws Exception {
        // Each non-empty group becomes one object with its own material. Positions, texture
        // coordinates and normals are emitted four per quad in the same order, so one index serves
        // all three in each face. The return value is whether the block atlas png was written.
        Path outDir = BlueprintBake.exportDir(name);
        Files.createDirectories(outDir);
        String base = name + "_capture";
        Path obj = outDir.resolve(base + ".obj");
        Path mtl = outDir.resolve(base + ".mtl");

        List<Group> kept = new ArrayList<>();
        StringBuilder ob = new StringBuilder(1 << 20);
        ob.append("# frame capture by firecontrolcompat\n");
        ob.append("mtllib ").append(base).append(".mtl\n");
        int index = 1;
        // OBJ indices are global across the file, so index carries on from group to group: a first
        // group of two quads uses 1-4 and 5-8, and the next group starts at 9.
        for (Group group : GROUPS.values()) {
            if (group.quads.isEmpty()) continue;
            kept.add(group);
            ob.append("o ").append(group.type).append('\n');
            ob.append("usemtl ").append(group.material).append('\n');
            for (float[][] quad : group.quads) {
                for (float[] v : quad) {
                    ob.append("v ").append(fmt(v[0])).append(' ').append(fmt(v[1])).append(' ').append(fmt(v[2])).append('\n');
                }
                for (float[] v : quad) {
                    // v is written as 1 - v to match OBJ's bottom-up texture coordinates, so 0.25
                    // becomes 0.75.
                    ob.append("vt ").append(fmt(v[3])).append(' ').append(fmt(1f - v[4])).append('\n');
                }
                for (float[] v : quad) {
                    ob.append("vn ").append(fmt(v[5])).append(' ').append(fmt(v[6])).append(' ').append(fmt(v[7])).append('\n');
                }
            }
            for (int f = 0; f < group.quads.size(); f++) {
                int a = index + f * 4;
                ob.append("f ")
                        .append(a).append('/').append(a).append('/').append(a).append(' ')
                        .append(a + 1).append('/').append(a + 1).append('/').append(a + 1).append(' ')
                        .append(a + 2).append('/').append(a + 2).append('/').append(a + 2).append(' ')
                        .append(a + 3).append('/').append(a + 3).append('/').append(a + 3).append('\n');
            }
            index += group.quads.size() * 4;
        }
        Files.writeString(obj, ob);

        // The atlas is read back even when no group samples it, because every unresolved material
        // falls back to it.
        boolean atlasDumped = dumpBoundTexture(TextureAtlas.LOCATION_BLOCKS,
                outDir.resolve(ATLAS_MTL_PATH), "blocks_atlas");
        try (BufferedWriter w = Files.newBufferedWriter(mtl)) {
            w.write("# frame capture materials\n");
            for (Group group : kept) {
                // materialFor may copy a png next to the model as a side effect.
                Material mat = materialFor(outDir, group);
                w.write("\nnewmtl " + group.material + "\n");
                w.write("# render_type: " + group.type + "\n");
                w.write("# tex_location: " + (group.location == null ? "unresolved" : group.location.toString()) + "\n");
                w.write("# uv_space: atlas\n");
                w.write("# uv_in_0_1: " + mat.uvLocal + "\n");
                for (String comment : mat.comments) {
                    w.write("# " + comment + "\n");
                }
                w.write("Kd 1.000 1.000 1.000\nKa 0.000 0.000 0.000\nKs 0.000 0.000 0.000\n");
                w.write("map_Kd " + mat.mapKd + "\n");
                // Translucent layers get a fixed half opacity, cutout layers use the texture's
                // alpha as map_d, and anything else is fully opaque.
                if ("translucent".equals(mat.layer)) {
                    w.write("d 0.500\nTr 0.500\nillum 2\n");
                } else if ("cutout".equals(mat.layer)) {
                    w.write("map_d " + mat.mapKd + "\n");
                    w.write("illum 2\n");
                } else {
                    w.write("d 1.0\nillum 1\n");
                }
                BlueprintExporter.LOGGER.info("capture: material={} layer={} tex={} uv-space={}",
                        group.type, mat.layer, mat.tex, mat.uvSpace);
            }
        }

        BlueprintExporter.LOGGER.info("capture: wrote {} and {} ({} bytes) atlas={}",
                obj.getFileName(), mtl.getFileName(), Files.size(obj), atlasDumped);
        return atlasDumped;
    }

    /**
     * Defaults describe the atlas fallback: a solid layer, an unresolved texture and the atlas png
     * as map_Kd; each entry in comments becomes a "# " line in the mtl.
     */
    private static final class Material {
        String layer = "solid";
        String tex = "unresolved";
        String uvSpace = "unknown";
        String uvLocal = "no";
        String mapKd = ATLAS_MTL_PATH;
        final List<String> comments = new ArrayList<>();
    }

    /**
     * Resolves one group to a texture. The atlas is the fallback - every fallback logs its
     * reason, and the mtl carries {@code # tex_unresolved}.
     */
    private static Material materialFor(Path outDir, Group group) {
        // Starts from the atlas defaults in Material and overrides them only once a texture is
        // resolved, so every early return keeps map_Kd on the atlas png. uv_in_0_1 is "yes"
        // whenever uvSpaceOf did not return "unknown".
        Material mat = new Material();
        mat.layer = layerOf(group);
        mat.uvSpace = uvSpaceOf(group);
        mat.uvLocal = "unknown".equals(mat.uvSpace) ? "no" : "yes";

        if (group.location == null) {
            mat.comments.add("tex_unresolved");
            BlueprintExporter.LOGGER.warn("capture: tex_unresolved type={} reason=no-texture-field (fell back to the atlas)", group.type);
            return mat;
        }
        // A group that samples the block atlas itself shares the one atlas png instead of copying
        // a file.
        if (group.location.equals(TextureAtlas.LOCATION_BLOCKS)) {
            // the block atlas is the texture for this material
            mat.tex = "atlas";
            mat.uvSpace = "atlas";
            return mat;
        }
        String relative = saveTexture(outDir, group.location);
        if (relative == null) {
            mat.comments.add("tex_unresolved");
            BlueprintExporter.LOGGER.warn("capture: tex_unresolved type={} location={} reason=image-not-readable (fell back to the atlas)",
                    group.type, group.location);
            return mat;
        }
        // tex becomes the location string, while map_Kd points at the copied png.
        mat.tex = group.location.toString();
        mat.mapKd = relative;
        // A translucent layer does not mean the texture is translucent. If the png really
        // is opaque the material is imported solid.
        if ("translucent".equals(mat.layer) && !hasTransparency(outDir.resolve(relative))) {
            // Only translucent layers are checked; a cutout layer keeps map_d even over an opaque
            // png.
            mat.layer = "solid";
            mat.comments.add("opaque_texture: alpha is 255 everywhere, imported solid");
        }
        return mat;
    }

    // sample a grid rather than read every pixel
    private static boolean hasTransparency(Path png) {
        // Reports whether any sampled pixel has alpha below 250. The step keeps about 256 samples
        // along the shorter side: a 1024x512 image uses step 2, while a 64x64 image reads every
        // pixel. An unreadable file counts as transparent.
        try {
            BufferedImage image = ImageIO.read(png.toFile());
            if (image == null) return true;
            int step = Math.max(1, Math.min(image.getWidth(), image.getHeight()) / 256);
            for (int sy = 0; sy < image.getHeight(); sy += step) {
                for (int sx = 0; sx < image.getWidth(); sx += step) {
                    if ((image.getRGB(sx, sy) >>> 24) < 250) return true;
                }
            }
            return false;
        } catch (Throwable t) {
            // if we can not tell, keep the layer as it is
            return true;
        }
    }

    /**
     * Classifies by substrings of the sanitised type name, testing cutout words first, so a name
     * that matches both lists is cutout; "entity_cutout_no_cull" gives cutout and
     * "entity_translucent" gives translucent. If neither list matches, it reads the name of the
     * render type's transparencyState shard by reflection, and anything else is solid.
     */
    private static String layerOf(Group group) {
        String type = group.type.toLowerCase(Locale.ROOT);
        if (type.contains("cutout") || type.contains("text") || type.contains("armor")
                || type.contains("water_mask") || type.contains("crumbling")) {
            return "cutout";
        }
        if (type.contains("translucent") || type.contains("glint") || type.contains("lightning")
                || type.contains("additive") || type.contains("energy_swirl") || type.contains("dragon_explosion")
                || type.contains("eyes") || type.contains("beacon")) {
            return "translucent";
        }
        // fget returns null at any missing step, so a render type without these fields falls
        // through to solid.
        Object transparency = fget(fget(group.renderType, "state"), "transparencyState");
        String shard = shardName(transparency);
        if (shard != null && (shard.contains("translucent") || shard.contains("additive")
                || shard.contains("lightning") || shard.contains("glint") || shard.contains("crumbling"))) {
            return "translucent";
        }
        return "solid";
    }

    /** Judged from the vertices alone, which is all we have after Recorder.record(). */
    private static String uvSpaceOf(Group group) {
        // Returns "local" when every u and v lies in [-0.001, 1.001] and "unknown" otherwise; a
        // single u of 1.5 makes the whole group unknown.
        if (group.location != null && group.location.equals(TextureAtlas.LOCATION_BLOCKS)) {
            return "atlas";
        }
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (float[][] quad : group.quads) {
            for (float[] v : quad) {
                lo = Math.min(lo, v[3]);
                hi = Math.max(hi, v[3]);
                lo = Math.min(lo, v[4]);
                hi = Math.max(hi, v[4]);
            }
        }
        // a small overshoot is tolerated
        if (lo < -0.001f || hi > 1.001f) return "unknown";
        return "local";
    }

    /**
     * The texture a RenderType samples, or null.
     */
    public static ResourceLocation textureOf(RenderType type) {
        // Public entry to the same reflective lookup; null when nothing is found.
        return locationOf(type);
    }

    /**
     * The texture a RenderType samples, read through its fields by reflection.
     */
    private static ResourceLocation locationOf(RenderType type) {
        // Tries, in order, the texture of state.textureState, the first shard in state.states that
        // yields a texture, a bounded walk of the object's fields, and a location named in its
        // toString. Any exception gives null, as does every step finding nothing.
        if (type == null) return null;
        try {
            Object state = fget(type, "state");
            Object textureState = fget(state, "textureState");
            if (textureState != null) {
                return asLocation(fget(textureState, "texture"));
            }
            if (fget(state, "states") instanceof Iterable<?> states) {
                for (Object shard : states) {
                    ResourceLocation found = fromTextureShard(shard);
                    if (found != null) return found;
                }
            }
            ResourceLocation walked = walkForLocation(type);
            if (walked != null) return walked;
            return fromText(String.valueOf(type));
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * The texture of one state shard: its {@code texture} field, else its
     * {@code cutoutTexture()} method, with Optional unwrapped.
     */
    private static ResourceLocation fromTextureShard(Object shard) {
        // A Throwable from the method lookup or call is swallowed, so a shard without
        // cutoutTexture just yields null.
        if (shard == null) return null;
        ResourceLocation texture = asLocation(fget(shard, "texture"));
        if (texture != null) return texture;
        try {
            Method cutoutTexture = shard.getClass().getDeclaredMethod("cutoutTexture");
            cutoutTexture.setAccessible(true);
            return asLocation(cutoutTexture.invoke(shard));
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static ResourceLocation asLocation(Object value) {
        // Unwraps nested Optionals recursively; an empty Optional or any other type gives null.
        if (value instanceof ResourceLocation location) return location;
        if (value instanceof Optional<?> optional && optional.isPresent()) {
            return asLocation(optional.get());
        }
        return null;
    }

    /**
     * Breadth-first over the instance graph, shallow and bounded.
     *
     * <p>Depth cap and visited set keep the walk from touching the whole object graph.
     */
    private static ResourceLocation walkForLocation(Object root) {
        // budget caps entries taken from the queue at 256, and maxDepth stops expansion at depth
        // 4. The root's own location-typed fields count whatever their name; deeper ones need a
        // telling field name, so an unrelated location further down is skipped and the walk goes
        // on.
        final int maxDepth = 4;
        final int budget = 256;
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        ArrayDeque<Object[]> queue = new ArrayDeque<>();
        queue.add(new Object[]{root, 0});
        seen.add(root);
        int visited = 0;
        // visited counts every entry taken, including null entries and those skipped for depth.
        while (!queue.isEmpty() && visited++ < budget) {
            Object[] entry = queue.poll();
            Object value = entry[0];
            int depth = (int) entry[1];
            if (value == null || depth >= maxDepth) continue;

            for (Field field : fieldsOf(value.getClass())) {
                Object inner;
                try {
                    inner = field.get(value);
                } catch (Throwable t) {
                    continue;
                }
                if (inner == null) continue;
                String fieldName = field.getName().toLowerCase(Locale.ROOT);
                ResourceLocation found = asLocation(inner);
                if (found != null) {
                    // below the root a location only counts if its field name says what it is
                    if (depth == 0 || fieldName.contains("texture") || fieldName.contains("location")
                            || fieldName.contains("atlas") || fieldName.contains("skin")) {
                        return found;
                    }
                    continue;
                }
                if (!isTraversable(inner)) continue;
                // The identity set lets two equal but distinct objects both be visited, while
                // stopping cycles through the same instance.
                if (seen.add(inner)) queue.add(new Object[]{inner, depth + 1});
            }
        }
        return null;
    }

    /** Only descend into vanilla, mojang and this mod's own classes. */
    private static boolean isTraversable(Object value) {
        // Arrays and boxed or text values are leaves, so a location held inside an array is never
        // found this way.
        if (value instanceof Class<?> || value instanceof String || value instanceof Number
                || value instanceof Boolean || value.getClass().isArray()) {
            return false;
        }
        String name = value.getClass().getName();
        return name.startsWith("net.minecraft.") || name.startsWith("com.mojang.")
                || name.startsWith("com.cytalix.");
    }

    /** Textures are named in the rendertype name, e.g. "...NEW_ENTITY[ENTITY_CUTOUT diesel_sequenced_gearshift.png]". */
    private static ResourceLocation fromText(String s) {
        // Returns the first match that parses; a candidate ResourceLocation.tryParse rejects is
        // skipped and the search goes on.
        if (s == null || s.isEmpty()) return null;
        Matcher matcher = LOCATION_PATTERN.matcher(s);
        while (matcher.find()) {
            ResourceLocation loc = ResourceLocation.tryParse(matcher.group(1));
            if (loc != null) return loc;
        }
        return null;
    }

    /**
     * Reflection caches, keyed by class name plus field name and by class; nothing clears them.
     */
    private static final Map<String, Field> FIELDS = new HashMap<>();
    private static final Map<Class<?>, Field[]> FIELDS_OF = new HashMap<>();

    /** Walk up the class chain to the class that declares the field; misses are cached too. */
    private static Field field(Class<?> clazz, String name) {
        // A cached null means an earlier search found nothing, which is why containsKey is checked
        // rather than the result. Any error other than NoSuchFieldException, such as a refused
        // setAccessible, ends the search and caches null for that key.
        String key = clazz.getName() + "#" + name;
        if (FIELDS.containsKey(key)) return FIELDS.get(key);
        Field found = null;
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                found = f;
                break;
            } catch (NoSuchFieldException ignored) {
            } catch (Throwable t) {
                break;
            }
        }
        FIELDS.put(key, found);
        return found;
    }

    private static Object fget(Object instance, String name) {
        // Every failure yields null, so chained calls such as fget(fget(t, "state"), "x") need no
        // checks in between.
        if (instance == null) return null;
        Field f = field(instance.getClass(), name);
        if (f == null) return null;
        try {
            return f.get(instance);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String shardName(Object shard) {
        // Null unless the object has a String field called name somewhere up its class chain.
        Object name = fget(shard, "name");
        return name instanceof String s ? s : null;
    }

    /** Every non-static field of the class and its whole superclass chain. */
    private static Field[] fieldsOf(Class<?> clazz) {
        // A field whose setAccessible fails is left out rather than failing the whole list; the
        // list is built once per class.
        Field[] cached = FIELDS_OF.get(clazz);
        if (cached != null) return cached;
        List<Field> out = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    out.add(f);
                } catch (Throwable ignored) {
                }
            }
        }
        Field[] result = out.toArray(new Field[0]);
        FIELDS_OF.put(clazz, result);
        return result;
    }

    /** Write one texture next to the model. @return relative path, or null. */
    public static String saveTexture(Path outDir, ResourceLocation location) {
        // Returns the path relative to outDir, or null. A "" cache entry means an earlier attempt
        // in this window failed, so the call fails again at once. A cached path is reused only
        // while its file still exists and is non-empty. Otherwise a non-empty file already at the
        // target path is kept; failing that, the resource is copied from the resource manager, and
        // for a textures/atlas/ path with no resource the atlas is read back from GL.
        String key = location.toString();
        String cached = TEX_FILES.get(key);
        if (cached != null) {
            if (cached.isEmpty()) return null;
            try {
                Path existing = outDir.resolve(cached);
                // reuse it while the file is still there
                if (Files.isRegularFile(existing) && Files.size(existing) > 0) return cached;
            } catch (Throwable ignored) {
            }
        }

        String relative = textureRelativePath(location);
        Path out = outDir.resolve(relative);
        boolean wrote = false;
        boolean reused = false;
        try {
            Files.createDirectories(out.getParent());
            // a png already on disk is reused
            if (Files.isRegularFile(out) && Files.size(out) > 0) {
                wrote = true;
                reused = true;
            } else {
                Minecraft mc = Minecraft.getInstance();
                // An empty Optional, whether from a missing client or from no pack having the
                // location, selects the next branch.
                Optional<Resource> resource = mc == null
                        ? Optional.empty()
                        : mc.getResourceManager().getResource(location);
                if (resource.isPresent()) {
                    try (InputStream in = resource.get().open()) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                    wrote = true;
                } else if (location.getPath().startsWith("textures/atlas/")) {
                    // stitched atlases have no png in any pack; read them back from GL
                    wrote = dumpBoundTexture(location, out, key);
                } else {
                    BlueprintExporter.LOGGER.warn("capture: tex_missing location={} (no pack has it)", key);
                }
            }
        } catch (Throwable t) {
            BlueprintExporter.LOGGER.warn("capture: tex_missing location={} reason={}:{}",
                    key, t.getClass().getSimpleName(), t.getMessage());
            wrote = false;
        }
        // Failures are cached as "", so later groups with the same texture go straight to the
        // atlas fallback.
        TEX_FILES.put(key, wrote ? relative : "");
        if (!wrote) {
            try {
                // Removes whatever was left at out, so a later call does not take it for a good
                // png.
                Files.deleteIfExists(out);
            } catch (Throwable ignored) {
            }
            return null;
        }
        try {
            BlueprintExporter.LOGGER.info("capture: png={} bytes={} from={} reused={}",
                    relative, Files.size(out), key, reused);
        } catch (Throwable ignored) {
        }
        return relative;
    }

    /** minecraft:textures/block/stone.png -> textures/minecraft/block/stone.png */
    private static String textureRelativePath(ResourceLocation loc) {
        // Keeps textures of different namespaces apart under textures/<namespace>/; a path without
        // the textures/ prefix, such as "ns:a/b.png", becomes textures/ns/a/b.png.
        String path = loc.getPath();
        if (path.startsWith("textures/")) path = path.substring("textures/".length());
        return "textures/" + loc.getNamespace() + "/" + path;
    }

    /**
     * Read back a bound texture through plain GL (lwjgl, by reflection) and write it as a png.
     */
    private static boolean dumpBoundTexture(ResourceLocation location, Path out, String label) {
        try {
            // Reads level 0 of the texture registered for location and writes it as a png at out;
            // label only tags the logs. Returns false, with a logged reason, when there is no
            // client, no texture id, a size outside 1..16384, or any exception. As with any OpenGL
            // call, a current GL context is needed.
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) {
                BlueprintExporter.LOGGER.warn("capture: atlas skip label={} reason=no-client", label);
                return false;
            }
            AbstractTexture texture = mc.getTextureManager().getTexture(location);
            int id = texture == null ? -1 : texture.getId();
            if (id <= 0) {
                BlueprintExporter.LOGGER.warn("capture: atlas skip label={} reason=no-texture-id", label);
                return false;
            }

            Class<?> gl11 = Class.forName("org.lwjgl.opengl.GL11");
            int tex2d = (int) gl11.getField("GL_TEXTURE_2D").get(null);
            int texWidth = (int) gl11.getField("GL_TEXTURE_WIDTH").get(null);
            int texHeight = (int) gl11.getField("GL_TEXTURE_HEIGHT").get(null);
            int rgba = (int) gl11.getField("GL_RGBA").get(null);
            int unsignedByte = (int) gl11.getField("GL_UNSIGNED_BYTE").get(null);
            int packAlignment = (int) gl11.getField("GL_PACK_ALIGNMENT").get(null);

            // Binds the texture to GL_TEXTURE_2D and leaves it bound afterwards; the size queries
            // and glGetTexImage read that binding.
            gl11.getMethod("glBindTexture", int.class, int.class).invoke(null, tex2d, id);
            int width = (int) gl11.getMethod("glGetTexLevelParameteri", int.class, int.class, int.class)
                    .invoke(null, tex2d, 0, texWidth);
            int height = (int) gl11.getMethod("glGetTexLevelParameteri", int.class, int.class, int.class)
                    .invoke(null, tex2d, 0, texHeight);
            // The cap also bounds the buffer: 16384 x 16384 x 4 bytes is 1 GiB, while a 1024x1024
            // atlas needs 4,194,304 bytes.
            if (width <= 0 || height <= 0 || width > 16384 || height > 16384) {
                BlueprintExporter.LOGGER.warn("capture: atlas skip label={} reason=size {}x{}", label, width, height);
                return false;
            }

            Class<?> bufferUtils = Class.forName("org.lwjgl.BufferUtils");
            ByteBuffer buffer = (ByteBuffer) bufferUtils.getMethod("createByteBuffer", int.class)
                    .invoke(null, width * height * 4);
            // Alignment 1 packs rows back to back, matching the offsets used below.
            gl11.getMethod("glPixelStorei", int.class, int.class).invoke(null, packAlignment, 1);
            gl11.getMethod("glGetTexImage", int.class, int.class, int.class, int.class, ByteBuffer.class)
                    .invoke(null, tex2d, 0, rgba, unsignedByte, buffer);

            // GL rows are bottom-up, PNG rows top-down.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < height; y++) {
                // Image row y reads GL row height - 1 - y, so for a height of 512, image row 0
                // takes GL row 511.
                int src = (height - 1 - y) * width * 4;
                for (int x = 0; x < width; x++) {
                    int i = src + x * 4;
                    int r = buffer.get(i) & 0xFF;
                    int g = buffer.get(i + 1) & 0xFF;
                    int b = buffer.get(i + 2) & 0xFF;
                    int a = buffer.get(i + 3) & 0xFF;
                    // Bytes arrive as R, G, B, A and are repacked into the ARGB int that
                    // BufferedImage expects.
                    image.setRGB(x, y, (a << 24) | (r << 16) | (g << 8) | b);
                }
            }
            Files.createDirectories(out.getParent());
            ImageIO.write(image, "png", out.toFile());
            BlueprintExporter.LOGGER.info("capture: atlas label={} size={}x{} bytes={} path={} ok=true",
                    label, width, height, Files.size(out), out);
            return true;
        } catch (Throwable t) {
            BlueprintExporter.LOGGER.warn("capture: atlas skip label={} reason={}:{}",
                    label, t.getClass().getSimpleName(), t.getMessage());
            return false;
        }
    }

    private static String fmt(float value) {
        // Six decimals under Locale.ROOT, so the decimal point stays '.' whatever the default
        // locale; 0.5f prints as 0.500000.
        return String.format(Locale.ROOT, "%.6f", value);
    }

    /** config/ is why this survives a restart of Minecraft. */
    private static void rememberName(String value) {
        // Only the name, and the capture mode - never bake settings.
        try {
            // A relative path, so config/ resolves against the working directory; each arm
            // overwrites the file, which holds only the last name.
            Path file = Path.of("config", "firecontrolcompat-capture.txt");
            Files.createDirectories(file.getParent());
            Files.writeString(file, "mode=capture\nlast=" + value + "\n");
        } catch (Throwable t) {
            FireControlCompat.LOGGER.warn("capture: could not remember the mode: {}", t.toString());
        }
    }
}
