/*
 * Checks the client-side blueprint exporter. It covers the O key and its screen, the /sableexport
 * commands that bake blueprint NBT into OBJ files under sableexport/<name>/, how a weld places one
 * sub-level onto another, region selection by mouse clicks or by the blueprint tool, render
 * capture, and the blueprint tool's export page. The tests share the config file, the sableexport
 * and blueprints directories, the chat log and the global selection state. fresh() resets the
 * screen, the chat and both corner sources before each test. tidy() removes this file's config
 * keys, leaves select mode, removes placed stones and deletes both directories.
 */
package com.cytalix.firecontrolcompat.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cytalix.firecontrolcompat.blueprint.BlueprintBake;
import com.cytalix.firecontrolcompat.blueprint.BlueprintExportScreen;
import com.cytalix.firecontrolcompat.blueprint.BlueprintExporter;
import com.cytalix.firecontrolcompat.blueprint.RegionSelectMode;
import com.cytalix.firecontrolcompat.blueprint.RegionSelection;
import com.cytalix.firecontrolcompat.blueprint.capture.CaptureExport;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.rew1nd.sableschematicapi.tool.client.mode.BlueprintToolMode;
import dev.rew1nd.sableschematicapi.tool.client.mode.BlueprintToolModes;
import dev.rew1nd.sableschematicapi.tool.client.session.BlueprintToolClientSession;
import dev.rew1nd.sableschematicapi.tool.client.storage.BlueprintToolLocalFiles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class BlueprintExportTest {
    /**
     * The path is relative to the working directory. config() rewrites only the blueprintExport
     * and regionMaxBlocks lines and keeps every other line as it was.
     */
    private static final Path CONFIG = Path.of("config", "firecontrolcompat-pod.txt");
    private static final Path OUT = Path.of("sableexport");
    private static final Path BLUEPRINTS = Path.of("blueprints");

    /**
     * Booted with the client dist, so Minecraft.getInstance() and its player are available; player
     * is read once, when the instance is constructed.
     */
    private final Start game = Start.boot(Dist.CLIENT);
    private final Minecraft mc = Minecraft.getInstance();
    private final LocalPlayer player = mc.player;
    /**
     * Records every stone placed by stone() so that tidy() can remove it.
     */
    private final List<BlockPos> placed = new ArrayList<>();

    @BeforeEach
    void fresh() {
        mc.setScreen(null);
        player.shownMessages().clear();
        // Both corner sources are cleared because RegionSelection.read chooses between them, as
        // aWholeToolSelectionOutranksClickedCornersWhichOutrankAHalfOne shows.
        RegionSelection.clearCommandCorners();
        BlueprintToolClientSession.setCorners(null, null);
    }

    @AfterEach
    void tidy() throws Exception {
        // Called with no lines, this only removes the test keys. Blueprint export is then off,
        // which is the state the tests without a config call depend on.
        config();
        // Running select turns the mode on when it is off, so running it while the mode is enabled
        // turns it back off.
        if (RegionSelectMode.enabled()) game.clientCommand("sableexport select");
        mc.setScreen(null);
        mc.hitResult = null;
        player.setShiftKeyDown(false);
        placed.forEach(pos -> mc.level.removeBlock(pos, false));
        for (Path dir : List.of(OUT, BLUEPRINTS)) {
            if (!Files.exists(dir)) continue;
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order visits deeper paths first, so files are deleted before their
                // directories; Files.delete throws on a directory that is not empty.
                for (Path f : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
            }
        }
    }

    /** Replaces this test's keys in the config file, keeping every other line. */
    private static void config(String... lines) throws IOException {
        List<String> kept = new ArrayList<>();
        if (Files.exists(CONFIG)) {
            for (String line : Files.readAllLines(CONFIG)) {
                // Matching on a lowercased copy makes the key check case-insensitive, so
                // "blueprintExport=on" is caught by the prefix "blueprintexport".
                String key = line.toLowerCase();
                if (!key.startsWith("blueprintexport") && !key.startsWith("regionmaxblocks")) kept.add(line);
            }
        }
        kept.addAll(List.of(lines));
        Files.createDirectories(CONFIG.getParent());
        Files.write(CONFIG, kept);
    }

    private String chat() {
        // Joins every shown message with newlines, so contains, startsWith and endsWith check the
        // whole log rather than one message.
        return player.shownMessages().stream().map(Component::getString).collect(Collectors.joining("\n"));
    }

    private void stone(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        // Flag 3 makes setBlock both notify neighbours and send the change.
        mc.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        placed.add(pos);
    }

    /** A left click of the mouse with the crosshair on the block. */
    private boolean leftClick(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        // The select-mode handler reads mc.hitResult to find the clicked block. The event is
        // button 0 with action 1, the GLFW press value, and the method returns whether the event
        // was canceled, which means the click was consumed.
        mc.hitResult = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        InputEvent.MouseButton.Pre click = new InputEvent.MouseButton.Pre(0, 1);
        NeoForge.EVENT_BUS.post(click);
        return click.isCanceled();
    }

    /**
     * Builds one sub-level with a single-entry palette (stone). Every listed block uses palette
     * index 0, and the pose sets only position.x.
     */
    private static CompoundTag subLevel(float x, int[]... blocks) {
        CompoundTag stone = new CompoundTag();
        stone.putString("Name", "minecraft:stone");
        ListTag palette = new ListTag();
        palette.add(stone);
        ListTag list = new ListTag();
        for (int[] pos : blocks) {
            CompoundTag block = new CompoundTag();
            block.putIntArray("pos", pos);
            block.putInt("state", 0);
            list.add(block);
        }
        CompoundTag position = new CompoundTag();
        position.putFloat("x", x);
        CompoundTag pose = new CompoundTag();
        pose.put("position", position);
        CompoundTag sub = new CompoundTag();
        sub.put("palette", palette);
        sub.put("blocks", list);
        sub.put("relative_pose", pose);
        return sub;
    }

    private static CompoundTag blueprint(CompoundTag... subLevels) {
        ListTag subs = new ListTag();
        for (CompoundTag sub : subLevels) subs.add(sub);
        CompoundTag root = new CompoundTag();
        root.put("sub_levels", subs);
        return root;
    }

    private static Path saveBlueprint(String name) throws IOException {
        Files.createDirectories(BLUEPRINTS);
        Path file = BLUEPRINTS.resolve(name + ".nbt");
        // Each saved blueprint is a single stone at the origin, written gzip-compressed; its bake
        // gives the 12 triangles asserted elsewhere, two for each of six cube faces.
        NbtIo.writeCompressed(blueprint(subLevel(0, new int[] {0, 0, 0})), file);
        return file;
    }

    private static Path model(String name) {
        return OUT.resolve(name).resolve(name + ".obj");
    }

    private static long faces(Path obj) throws IOException {
        // Counts the OBJ face lines, that is, the lines starting with "f ".
        return Files.readAllLines(obj).stream().filter(l -> l.startsWith("f ")).count();
    }

    private static List<String> buttons(List<? extends GuiEventListener> widgets) {
        return widgets.stream().filter(w -> w instanceof Button).map(w -> ((Button) w).getMessage().getString()).toList();
    }

    private static void press(List<? extends GuiEventListener> widgets, String label) {
        // Presses the first Button whose label matches exactly; orElseThrow fails the test if no
        // button has that label.
        widgets.stream().filter(w -> w instanceof Button b && b.getMessage().getString().equals(label))
            .map(w -> (Button) w).findFirst().orElseThrow().onPress();
    }

    // ---- the exporter key and screen ----

    @Test
    void exporterKeyOpensTheScreenUnlessOneIsOpen() {
        // KeyMapping.click records a press on any mapping bound to O, and mc.tick processes it. A
        // second press while the screen is open leaves the same screen instance in place.
        KeyMapping.click(GLFW.GLFW_KEY_O);
        mc.tick();
        assertInstanceOf(BlueprintExportScreen.class, mc.screen);

        BlueprintExportScreen open = (BlueprintExportScreen) mc.screen;
        KeyMapping.click(GLFW.GLFW_KEY_O);
        mc.tick();
        assertSame(open, mc.screen);
    }

    @Test
    void screenExportsTheSelectedBlueprintWhenBlueprintExportIsOn() throws IOException {
        config("blueprintExport=on");
        saveBlueprint("alpha");
        saveBlueprint("beta");
        mc.setScreen(new BlueprintExportScreen());

        // With alpha and beta saved, this click selects beta: afterwards only beta's model exists
        // and the summary reads 1/1.
        mc.screen.mouseClicked(427, 44 + 24 + 5, 0);
        press(mc.screen.children(), "Export selected");

        assertNull(mc.screen);
        assertTrue(Files.isRegularFile(model("beta")));
        assertFalse(Files.exists(model("alpha")));
        assertTrue(chat().contains("[Sable] exported 1/1 blueprint(s)"), chat());
        assertTrue(chat().contains("OK   beta - "), chat());
    }

    @Test
    void screenOffersOnlyRegionExportWhileBlueprintExportIsOff() {
        mc.setScreen(new BlueprintExportScreen());
        // With blueprint export off, the screen lists exactly these three buttons, in this order.
        assertEquals(List.of("选区导出", "Refresh", "Open output folder"), buttons(mc.screen.children()));
    }

    // ---- the /sableexport client commands ----

    @Test
    void whereReportsTheOutputDirectory() throws Exception {
        assertEquals(1, game.clientCommand("sableexport where"));
        assertTrue(chat().contains("sableexport output: " + OUT.toAbsolutePath()), chat());
    }

    @Test
    void bakeIsRefusedWhileBlueprintExportIsOff() throws Exception {
        saveBlueprint("alpha");
        // The command returns 0, its first chat line is DISABLED_MESSAGE, and nothing is written.
        assertEquals(0, game.clientCommand("sableexport"));
        assertEquals(BlueprintExporter.DISABLED_MESSAGE, player.shownMessages().get(0).getString());
        assertFalse(Files.exists(model("alpha")));
    }

    @Test
    void bakeTakesEveryBlueprintOrTheNamedOneAndReportsEachFailure() throws Exception {
        config("blueprintExport=on");
        saveBlueprint("alpha");
        saveBlueprint("beta");
        // Three raw bytes are not valid compressed NBT, so this file fails when it is baked.
        Files.write(BLUEPRINTS.resolve("broken.nbt"), new byte[] {1, 2, 3});

        // A named export bakes only that blueprint and returns 1; one stone gives 12 faces.
        assertEquals(1, game.clientCommand("sableexport beta"));
        assertFalse(Files.exists(model("alpha")));
        assertEquals(12, faces(model("beta")));

        // "all" tries all three files and returns the 2 that succeeded; broken gets a FAIL line,
        // and the summary reads 2/3.
        assertEquals(2, game.clientCommand("sableexport all"));
        assertTrue(Files.isRegularFile(model("alpha")));
        assertTrue(chat().contains("FAIL broken - "), chat());
        assertTrue(chat().contains("exported 2/3"), chat());

        // An unknown name returns 0 and ends the chat with the no-blueprint message.
        assertEquals(0, game.clientCommand("sableexport nothing"));
        assertTrue(chat().endsWith("sableexport: no blueprint named nothing"), chat());
    }

    @Test
    void aWeldTurnsAndShiftsItsSubLevelOntoTheBasis() throws IOException {
        // Body b's frame is a quarter turn about y, so R = Ra·Rb^T takes b's x axis to a's z axis.
        CompoundTag weld = new CompoundTag();
        weld.put("body_a_ref", ref(0));
        weld.put("body_b_ref", ref(1));
        weld.put("frame_a", quaternion(0, 0, 0, 1));
        // (0, √0.5, 0, √0.5) is a quarter turn about y. With normal_b on x and normal_a on z, the
        // weld maps b's x axis onto a's z axis.
        weld.put("frame_b", quaternion(0, (float) Math.sqrt(0.5), 0, (float) Math.sqrt(0.5)));
        weld.put("normal_a", vector(0, 0, 1));
        weld.put("normal_b", vector(1, 0, 0));
        weld.put("anchor_a", vector(0, 3, 0));
        weld.put("anchor_b", vector(0, 0, 0));
        ListTag entries = new ListTag();
        entries.add(weld);
        CompoundTag welds = new CompoundTag();
        welds.put("entries", entries);
        CompoundTag extra = new CompoundTag();
        extra.put("synaxis:sable_blueprint/weld_constraints", welds);
        // Sub-level 1 carries position.x = 5 in its pose, but the asserted bounds below contain no
        // +5 shift, so the weld alone sets where it ends up.
        CompoundTag root = blueprint(subLevel(0, new int[] {0, 0, 0}), subLevel(5, new int[] {1, 0, 0}));
        root.put("global_extra_data", extra);

        // 24 = two single-block sub-levels at 12 triangles each.
        assertEquals(24, BlueprintBake.bake(root, "welded"));

        // The block at b's (1..2, 0..1, 0..1) lands on (-1..0, 3..4, 1..2).
        List<String> lines = Files.readAllLines(model("welded"));
        // Only vertex lines after the "o sub1" header are kept, meaning b's vertices, each parsed
        // as x y z floats.
        List<float[]> b = lines.subList(lines.indexOf("o sub1"), lines.size()).stream().filter(l -> l.startsWith("v "))
            .map(l -> l.substring(2).split(" ")).map(p -> new float[] {Float.parseFloat(p[0]), Float.parseFloat(p[1]), Float.parseFloat(p[2])})
            .toList();
        // Worked per axis: b's x range 1..2 turns to z 1..2, b's z range 0..1 turns to x -1..0,
        // and y 0..1 is raised by anchor_a's 3 to 3..4.
        for (int axis = 0; axis < 3; axis++) {
            int a = axis;
            double min = b.stream().mapToDouble(v -> v[a]).min().orElseThrow();
            double max = b.stream().mapToDouble(v -> v[a]).max().orElseThrow();
            assertEquals(new double[] {-1, 3, 1}[axis], min, 1e-4);
            assertEquals(new double[] {0, 4, 2}[axis], max, 1e-4);
        }
    }

    private static CompoundTag ref(int subLevel) {
        CompoundTag ref = new CompoundTag();
        ref.putInt("sub_level_id", subLevel);
        return ref;
    }

    /**
     * A quaternion is stored as a vector tag with an extra w entry.
     */
    private static CompoundTag quaternion(float x, float y, float z, float w) {
        CompoundTag q = vector(x, y, z);
        q.putFloat("w", w);
        return q;
    }

    private static CompoundTag vector(float x, float y, float z) {
        CompoundTag v = new CompoundTag();
        v.putFloat("x", x);
        v.putFloat("y", y);
        v.putFloat("z", z);
        return v;
    }

    // ---- region select and region export ----

    @Test
    void twoClickedCornersSelectABoxThatRegionExportBakes() throws Exception {
        stone(10, 64, 10);
        stone(11, 64, 10);
        // Select mode must be on before the clicks. Each click is consumed, and the second corner
        // turns the mode back off.
        game.clientCommand("sableexport select");

        assertTrue(leftClick(10, 64, 10));
        assertTrue(leftClick(12, 64, 10));
        assertFalse(RegionSelectMode.enabled());
        // The box runs from x 10 to 12, three blocks including air. Two cubes give 24 triangles;
        // dropping the shared face (2 triangles on each side) leaves 20.
        assertEquals(1, game.clientCommand("sableexport region box"));

        // Two stones side by side: the face between them is left out.
        assertEquals(20, faces(model("box")));
        assertTrue(chat().contains("sableexport region: " + model("box") + " (20 faces)"), chat());
    }

    @Test
    void regionExportRefusesNoSelectionOneCornerAndATooLargeBox() throws Exception {
        // With no corners at all, the command returns 0 and reports that there is no selection.
        assertEquals(0, game.clientCommand("sableexport region r"));
        assertTrue(chat().startsWith("region: 没有选区"), chat());

        // With only corner A set, the message shows that one corner as both ends of the box.
        RegionSelection.setCommandCorners(new BlockPos(0, 64, 0), null);
        assertEquals(0, game.clientCommand("sableexport region r"));
        assertTrue(chat().endsWith("region: 只划了一个角点（(0, 64, 0)..(0, 64, 0)）—— 再左键点对角"), chat());

        // A limit of 2 against a box from x 0 to 2, which holds 3 blocks, is refused before any
        // output directory is created.
        config("regionMaxBlocks=2");
        RegionSelection.setCommandCorners(new BlockPos(0, 64, 0), new BlockPos(2, 64, 0));
        assertEquals(0, game.clientCommand("sableexport region r"));
        assertTrue(chat().contains("选区太大 3 格 > 上限 2"), chat());
        assertFalse(Files.exists(OUT.resolve("r")));
    }

    @Test
    void selectModeLeavesScreenClicksAloneAndShiftClickClears() throws Exception {
        game.clientCommand("sableexport select");
        // While a screen is open, clicks are not consumed and no corner is set. Without a screen,
        // the click sets corner A.
        mc.setScreen(new BlueprintExportScreen());
        assertFalse(leftClick(0, 64, 0));
        assertFalse(RegionSelection.hasCommandCornerA());

        mc.setScreen(null);
        assertTrue(leftClick(0, 64, 0));
        // A shift-click clears the corner but keeps select mode on.
        player.setShiftKeyDown(true);
        assertTrue(leftClick(5, 64, 5));
        assertFalse(RegionSelection.hasCommandCornerA());
        assertTrue(RegionSelectMode.enabled());

        // The block-hit event is also canceled, with use-block set to FALSE, so a left click in
        // select mode does not act on the block.
        PlayerInteractEvent.LeftClickBlock hit = new PlayerInteractEvent.LeftClickBlock(player, new BlockPos(0, 64, 0));
        NeoForge.EVENT_BUS.post(hit);
        assertTrue(hit.isCanceled());
        assertEquals(TriState.FALSE, hit.getUseBlock());
    }

    @Test
    void aWholeToolSelectionOutranksClickedCornersWhichOutrankAHalfOne() {
        // Order shown: a half tool selection is used when nothing else exists, a half click
        // selection beats it, and a whole tool selection beats clicks. The box from x 0 to 3 holds
        // 4 blocks.
        BlueprintToolClientSession.setCorners(new Vec3(0, 0, 0), null);
        assertEquals("sable", RegionSelection.read().source());
        RegionSelection.setCommandCorners(new BlockPos(5, 5, 5), null);
        assertEquals("clicks", RegionSelection.read().source());
        BlueprintToolClientSession.setCorners(new Vec3(0, 0, 0), new Vec3(3, 0, 0));
        RegionSelection.Box box = RegionSelection.read();
        assertEquals("sable", box.source());
        assertEquals(4, box.volume());
    }

    // ---- render capture ----

    @Test
    void captureRecordsQuadsDrawnWithinTheRadiusAndWritesThemNextTick() throws Exception {
        // Radius 8 around the player. The first quad lies within it; the quad at x 90 does not.
        game.clientCommand("sableexport capture cap 8");
        assertTrue(CaptureExport.isRecording());

        VertexConsumer out = mc.renderBuffers().bufferSource()
            .getBuffer(RenderType.entityCutout(ResourceLocation.withDefaultNamespace("textures/entity/stand_in.png")));
        // The ninth vertex starts a quad that is never finished, so the file gets only one face,
        // written on the next tick along with its .mtl file.
        for (float[] v : new float[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}, {90, 0, 0}, {91, 0, 0}, {91, 1, 0}, {90, 1, 0}, {0, 0, 0}}) {
            out.addVertex(v[0], v[1], v[2]).setUv(0.5f, 0.5f);
        }
        mc.tick();

        assertFalse(CaptureExport.isRecording());
        assertEquals(1, faces(OUT.resolve("cap").resolve("cap_capture.obj")));
        assertTrue(Files.isRegularFile(OUT.resolve("cap").resolve("cap_capture.mtl")));
    }

    @Test
    void captureRecordsTheLastQuadWithNoVertexAfterIt() throws Exception {
        // A final complete quad is recorded even though no further vertex follows it.
        game.clientCommand("sableexport capture last 8");
        VertexConsumer out = mc.renderBuffers().bufferSource()
            .getBuffer(RenderType.entityCutout(ResourceLocation.withDefaultNamespace("textures/entity/stand_in.png")));
        for (float[] v : new float[][] {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {0, 1, 0}}) {
            out.addVertex(v[0], v[1], v[2]).setUv(0.5f, 0.5f);
        }
        mc.tick();
        assertEquals(1, faces(OUT.resolve("last").resolve("last_capture.obj")));
    }

    @Test
    void captureWithOnlyANumberTakesItAsTheRadius() throws Exception {
        // A lone number is taken as the radius, and the name becomes "capture", giving
        // capture/capture_capture.obj. The quad at x 30..31 lies within 32.
        game.clientCommand("sableexport capture 32");
        VertexConsumer out = mc.renderBuffers().bufferSource()
            .getBuffer(RenderType.entityCutout(ResourceLocation.withDefaultNamespace("textures/entity/stand_in.png")));
        for (float[] v : new float[][] {{30, 0, 0}, {31, 0, 0}, {31, 1, 0}, {30, 1, 0}, {0, 0, 0}}) {
            out.addVertex(v[0], v[1], v[2]).setUv(0.5f, 0.5f);
        }
        mc.tick();
        assertEquals(1, faces(OUT.resolve("capture").resolve("capture_capture.obj")));
    }

    @Test
    void captureWithNothingDrawnClosesAfterFortyTicksWritingNothing() throws Exception {
        game.clientCommand("sableexport capture idle");
        // After 39 ticks recording is still on; the 40th tick ends it, and with nothing drawn no
        // directory is created.
        for (int i = 0; i < 39; i++) mc.tick();
        assertTrue(CaptureExport.isRecording());
        mc.tick();
        assertFalse(CaptureExport.isRecording());
        assertFalse(Files.exists(OUT.resolve("idle")));
    }

    // ---- the blueprint tool's export page ----

    private UIElement exportPage() {
        // Finds the tool mode whose id is the export id and builds its page for the player.
        BlueprintToolMode mode = BlueprintToolModes.modes().stream()
            .filter(m -> m.id().equals(BlueprintToolModes.id("export"))).findFirst().orElseThrow();
        return mode.createPage(player);
    }

    private static com.lowdragmc.lowdraglib2.gui.ui.elements.Button pageButton(UIElement page, int index) {
        // Depends on the page layout: the second child of the page holds the buttons, addressed
        // here by index.
        return (com.lowdragmc.lowdraglib2.gui.ui.elements.Button) page.getChildren().get(1).getChildren().get(index);
    }

    @Test
    void blueprintToolExportPageExportsTheToolSelection() throws IOException {
        stone(20, 64, 20);
        BlueprintToolClientSession.setCorners(new Vec3(20, 64, 20), new Vec3(20, 65, 20));
        UIElement page = exportPage();
        // With blueprint export off, the button row has two entries.
        assertEquals(2, page.getChildren().get(1).getChildren().size());

        // The tool box from y 64 to 65 holds the stone and the air above it, which gives 12 faces
        // in a folder whose name starts with region_.
        pageButton(page, 0).click();

        assertTrue(chat().contains("(12 faces)"), chat());
        try (Stream<Path> dirs = Files.list(OUT)) {
            assertTrue(dirs.anyMatch(d -> d.getFileName().toString().startsWith("region_")));
        }
    }

    @Test
    void exportPageBakesLocalBlueprintsWhileBlueprintExportIsOn() throws IOException {
        config("blueprintExport=on");
        // Sets the tool's local blueprint list to one saved file. With blueprint export on, the
        // button at index 2 bakes it, and the report counts 12 triangles.
        BlueprintToolClientSession.setLocalBlueprints(List.of(new BlueprintToolLocalFiles.Entry("gamma", saveBlueprint("gamma"))));
        UIElement page = exportPage();

        pageButton(page, 2).click();

        assertTrue(Files.isRegularFile(model("gamma")));
        assertTrue(chat().contains("[Sable] gamma -> " + model("gamma") + " (12 triangles)"), chat());
        assertTrue(chat().contains("exported 1/1"), chat());
    }
}
