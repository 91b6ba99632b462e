package com.cytalix.firecontrolcompat.blueprint;

import com.cytalix.firecontrolcompat.blueprint.capture.CaptureScope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/**
 * The OBJ bake behind every export entry point: the switches read from
 * {@code config/firecontrolcompat-pod.txt}, where local blueprints are looked for and where models
 * are written (one folder per model), and the mesher that turns blocks into faces.
 *
 * <p>A blueprint is the Sable schematic NBT: {@code sub_levels}, each with a {@code palette} of
 * {@code {Name}} and {@code blocks} of {@code {pos: [x, y, z], state: <palette index>}}, placed
 * by {@link BlueprintAssembly}. A region is read from the client's level. Every block is a unit
 * cube; a face that touches another block of the same part is left out.</p>
 */
public final class BlueprintBake {
    private static final Path CONFIG = Path.of("config", "firecontrolcompat-pod.txt");
    /** 64 x 64 x 64 blocks. */
    private static final int DEFAULT_REGION_MAX_BLOCKS = 262_144;
    private static final long MAX_NBT_BYTES = 512L * 1024 * 1024;

    /** Face directions (down, up, north, south, west, east) as the neighbour offset. */
    private static final int[][] SIDES = {{0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}, {-1, 0, 0}, {1, 0, 0}};
    /** The four corners of each side, counter-clockwise seen from outside the cube. */
    private static final int[][][] CORNERS = {
            {{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}},
            {{0, 1, 0}, {0, 1, 1}, {1, 1, 1}, {1, 1, 0}},
            {{0, 0, 0}, {0, 1, 0}, {1, 1, 0}, {1, 0, 0}},
            {{0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}},
            {{0, 0, 0}, {0, 0, 1}, {0, 1, 1}, {0, 1, 0}},
            {{1, 0, 0}, {1, 1, 0}, {1, 1, 1}, {1, 0, 1}}};

    /** A local blueprint file. */
    public static final class Candidate {
        public final String name;
        public final Path path;

        public Candidate(String name, Path path) {
            this.name = name;
            this.path = path;
        }
    }

    /** The result of baking one blueprint; {@code detail} is the model path or the error. */
    public record Outcome(String name, boolean ok, String detail) {
    }

    private BlueprintBake() {
    }

    // ---- switches ----

    /** {@code blueprintExport=on} enables the local-blueprint export; off when absent. Read on every call. */
    public static boolean blueprintExportEnabled() {
        String value = configValue("blueprintexport");
        return value != null && (value.startsWith("on") || value.startsWith("true") || value.startsWith("1"));
    }

    /** {@code regionMaxBlocks=<n>}: the largest region that may be exported, in blocks. */
    public static int regionMaxBlocks() {
        String value = configValue("regionmaxblocks");
        try {
            return value == null ? DEFAULT_REGION_MAX_BLOCKS : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return DEFAULT_REGION_MAX_BLOCKS;
        }
    }

    /** The value of the first line starting with the key (lower case, spaces removed), or null. */
    private static String configValue(String key) {
        try {
            if (!Files.isRegularFile(CONFIG)) return null;
            for (String raw : Files.readAllLines(CONFIG, StandardCharsets.UTF_8)) {
                String line = raw.trim().toLowerCase(Locale.ROOT).replace(" ", "");
                if (!line.startsWith(key)) continue;
                int eq = line.indexOf('=');
                return eq < 0 ? "on" : line.substring(eq + 1);
            }
        } catch (IOException | RuntimeException e) {
            BlueprintExporter.LOGGER.info("blueprint-export: config unreadable ({})", e.toString());
        }
        return null;
    }

    // ---- directories ----

    /** Where models are written, under the game directory. */
    public static Path outputDir() {
        return Path.of("sableexport");
    }

    /** The output directory for messages; never throws. */
    public static String outputDirSafe() {
        try {
            return outputDir().toAbsolutePath().toString();
        } catch (Throwable t) {
            return "sableexport";
        }
    }

    /** The folder and file name for a model: the name less the characters no file name may hold. */
    public static String exportFolderName(String name) {
        String clean = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return clean.isEmpty() || clean.equals(".") || clean.equals("..") ? "export" : clean;
    }

    /** The model's own folder under {@link #outputDir()}, created if needed. */
    public static Path exportDir(String name) throws IOException {
        Path dir = outputDir().resolve(exportFolderName(name));
        Files.createDirectories(dir);
        return dir;
    }

    /** Where local blueprints ({@code .nbt}) are looked for, under the game directory. */
    public static List<Path> candidateDirs() {
        return List.of(Path.of("blueprints"), Path.of("schematics"));
    }

    public static void reportDirs(CommandSourceStack source) {
        source.sendSuccess(() -> Component.literal("sableexport output: " + outputDirSafe()), false);
        for (Path dir : candidateDirs()) {
            String line = "sableexport blueprints: " + dir.toAbsolutePath()
                    + (Files.isDirectory(dir) ? "" : " (missing)");
            source.sendSuccess(() -> Component.literal(line), false);
        }
    }

    /** The {@code .nbt} files directly in the candidate directories, by name. */
    public static List<Candidate> listBlueprints() {
        List<Candidate> found = new ArrayList<>();
        for (Path dir : candidateDirs()) {
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> files = Files.list(dir)) {
                files.filter(f -> Files.isRegularFile(f)
                                && f.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".nbt"))
                        .forEach(f -> {
                            String file = f.getFileName().toString();
                            found.add(new Candidate(file.substring(0, file.length() - 4), f));
                        });
            } catch (IOException e) {
                BlueprintExporter.LOGGER.warn("blueprint-export: cannot list {} ({})", dir, e.toString());
            }
        }
        found.sort(Comparator.comparing(c -> c.name));
        return found;
    }

    // ---- bakes ----

    /** {@code /sableexport [all|<name>]}: bakes every local blueprint, or only the one named {@code group}. */
    public static int run(CommandSourceStack source, String group) {
        List<Outcome> outcomes = bakeAll(listBlueprints(), group);
        if (outcomes.isEmpty()) {
            source.sendFailure(Component.literal(group == null
                    ? "sableexport: no .nbt found in " + candidateDirs()
                    : "sableexport: no blueprint named " + group));
            return 0;
        }
        int ok = 0;
        for (Outcome o : outcomes) {
            if (o.ok()) {
                ok++;
                source.sendSuccess(() -> Component.literal("  OK   " + o.name() + " - " + o.detail()), false);
            } else {
                source.sendFailure(Component.literal("  FAIL " + o.name() + " - " + o.detail()));
            }
        }
        String summary = "sableexport: exported " + ok + "/" + outcomes.size() + " to " + outputDirSafe();
        source.sendSuccess(() -> Component.literal(summary), false);
        return ok;
    }

    /** Bakes each candidate on its own ({@code group} non-null keeps only that name); a failure is an outcome. */
    public static List<Outcome> bakeAll(List<Candidate> candidates, String group) {
        List<Outcome> outcomes = new ArrayList<>();
        for (Candidate candidate : candidates) {
            if (group != null && !group.equals(candidate.name)) continue;
            try {
                CompoundTag root = NbtIo.readCompressed(candidate.path, NbtAccounter.create(MAX_NBT_BYTES));
                int triangles = bake(root, candidate.name);
                outcomes.add(new Outcome(candidate.name, true,
                        modelPath(candidate.name) + " (" + triangles + " triangles)"));
            } catch (Throwable t) {
                BlueprintExporter.LOGGER.error("export failed for {}", candidate.name, t);
                outcomes.add(new Outcome(candidate.name, false, t.toString()));
            }
        }
        return outcomes;
    }

    /** Bakes a blueprint to {@code <exportDir>/<folder>.obj}; returns the triangle count. */
    public static int bake(CompoundTag root, String name) throws IOException {
        ListTag subLevels = root.getList("sub_levels", Tag.TAG_COMPOUND);
        Map<Integer, BlueprintAssembly.Placement> placements = BlueprintAssembly.compute(root, subLevels.size());
        CaptureScope.noteBlueprintEntities(root);
        Mesh mesh = new Mesh();
        int skipped = 0;
        for (int i = 0; i < subLevels.size(); i++) {
            CompoundTag sub = subLevels.getCompound(i);
            ListTag palette = sub.getList("palette", Tag.TAG_COMPOUND);
            ListTag entries = sub.getList("blocks", Tag.TAG_COMPOUND);
            Map<BlockPos, String> blocks = new LinkedHashMap<>();
            for (int e = 0; e < entries.size(); e++) {
                CompoundTag entry = entries.getCompound(e);
                int[] pos = entry.getIntArray("pos");
                int state = entry.getInt("state");
                if (pos.length != 3 || state < 0 || state >= palette.size()) {
                    skipped++;
                    continue;
                }
                String id = palette.getCompound(state).getString("Name");
                if (!isAir(id)) blocks.put(new BlockPos(pos[0], pos[1], pos[2]), id);
            }
            mesh.add("sub" + i, blocks, placements.get(i));
        }
        if (skipped > 0) {
            BlueprintExporter.NOTES.add(skipped + " block entries without a position or palette state were skipped");
        }
        int triangles = mesh.write(name);
        BlueprintExporter.LOGGER.info("bake: name={} sub-levels={} triangles={} skipped={}",
                name, subLevels.size(), triangles, skipped);
        return triangles;
    }

    /** Bakes the blocks of the client's level inside {@code box} to {@code <exportDir>/<folder>.obj}, its minimum corner at the origin. */
    public static int bakeRegion(String name, AABB box, String source) throws IOException {
        Minecraft mc = Minecraft.getInstance();
        Level level = mc == null ? null : mc.level;
        if (level == null) throw new IOException("no level loaded");
        int x0 = (int) Math.floor(box.minX), y0 = (int) Math.floor(box.minY), z0 = (int) Math.floor(box.minZ);
        int x1 = (int) Math.ceil(box.maxX), y1 = (int) Math.ceil(box.maxY), z1 = (int) Math.ceil(box.maxZ);
        Map<BlockPos, String> blocks = new LinkedHashMap<>();
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                for (int z = z0; z < z1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = level.getBlockState(pos);
                    if (!state.isAir()) blocks.put(pos, blockId(state));
                }
            }
        }
        if (blocks.isEmpty()) BlueprintExporter.NOTES.add("the selection holds no blocks; the model is empty");
        BlueprintAssembly.Placement origin = new BlueprintAssembly.Placement();
        origin.translation = new Vector3f(-x0, -y0, -z0);
        Mesh mesh = new Mesh();
        mesh.add("region", blocks, origin);
        int faces = mesh.write(name);
        BlueprintExporter.LOGGER.info("region: baked name={} source={} blocks={} faces={}",
                name, source, blocks.size(), faces);
        return faces;
    }

    private static String modelPath(String name) throws IOException {
        return exportDir(name).resolve(exportFolderName(name) + ".obj").toString();
    }

    private static boolean isAir(String id) {
        return id.isEmpty() || id.equals("minecraft:air") || id.equals("minecraft:cave_air")
                || id.equals("minecraft:void_air");
    }

    private static String blockId(BlockState state) {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return id == null ? "block" : id.toString();
    }

    /** Triangles of cube faces, grouped by part and block, ready to write as OBJ + MTL. */
    private static final class Mesh {
        private final StringBuilder obj = new StringBuilder();
        private final Set<String> materials = new LinkedHashSet<>();
        private int vertices;
        private int triangles;

        /** One part: a cube per block, less the faces against another block of the part. */
        void add(String part, Map<BlockPos, String> blocks, BlueprintAssembly.Placement placement) {
            if (blocks.isEmpty()) return;
            obj.append("o ").append(part).append('\n');
            String current = null;
            for (Map.Entry<BlockPos, String> block : blocks.entrySet()) {
                BlockPos pos = block.getKey();
                String material = block.getValue().replaceAll("[^A-Za-z0-9_]", "_");
                for (int side = 0; side < 6; side++) {
                    int[] d = SIDES[side];
                    if (blocks.containsKey(pos.offset(d[0], d[1], d[2]))) continue;
                    if (!material.equals(current)) {
                        obj.append("usemtl ").append(material).append('\n');
                        materials.add(material);
                        current = material;
                    }
                    for (int[] c : CORNERS[side]) {
                        Vector3f v = place(placement, pos.getX() + c[0], pos.getY() + c[1], pos.getZ() + c[2]);
                        obj.append(String.format(Locale.ROOT, "v %.6f %.6f %.6f%n", v.x, v.y, v.z));
                    }
                    int a = vertices + 1;
                    obj.append("f ").append(a).append(' ').append(a + 1).append(' ').append(a + 2).append('\n');
                    obj.append("f ").append(a).append(' ').append(a + 2).append(' ').append(a + 3).append('\n');
                    vertices += 4;
                    triangles += 2;
                }
            }
        }

        /** {@code R·local + t}; a part with no placement stays where it is. */
        private static Vector3f place(BlueprintAssembly.Placement p, float x, float y, float z) {
            if (p == null) return new Vector3f(x, y, z);
            return BlueprintAssembly.apply3(p.rotation, x, y, z).add(p.translation);
        }

        int write(String name) throws IOException {
            Path dir = exportDir(name);
            String base = exportFolderName(name);
            StringBuilder mtl = new StringBuilder("# blueprint bake materials\n");
            for (String material : materials) {
                mtl.append("\nnewmtl ").append(material).append("\nKd 0.800 0.800 0.800\nillum 1\n");
            }
            Files.writeString(dir.resolve(base + ".mtl"), mtl);
            Files.writeString(dir.resolve(base + ".obj"),
                    "# blueprint bake by firecontrolcompat\nmtllib " + base + ".mtl\n" + obj);
            return triangles;
        }
    }
}
