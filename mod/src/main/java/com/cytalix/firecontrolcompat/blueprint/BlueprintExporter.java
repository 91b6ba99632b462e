package com.cytalix.firecontrolcompat.blueprint;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.cytalix.firecontrolcompat.blueprint.capture.CaptureExport;
import com.cytalix.firecontrolcompat.blueprint.photomancy.PhotomancyIntegration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client entry points for blueprint export: the exporter key binding, the
 *  {@code /sableexport} command tree and a chat-backed command source.
 *
 *  <p>The whole-scene bake ({@code /sableexport}, {@code /sableexport all},
 *  {@code /sableexport <name>}) is gated by
 *  {@link BlueprintBake#blueprintExportEnabled()}; when it is off the command
 *  refuses with {@link #DISABLED_MESSAGE}, pointing at the region export
 *  instead.</p> */
public final class BlueprintExporter {
    public static final String MOD_ID = "sableblueprintexporter";
    public static final Logger LOGGER = LoggerFactory.getLogger("SableBlueprintExporter");
    public static final List<String> NOTES = Collections.synchronizedList(new ArrayList<>());

    /** Shown when a gated entry point is hit while blueprint export is off. */
    public static final String DISABLED_MESSAGE =
            "§c本地蓝图导出已停用 —— 请用 §e/sableexport select§c + §e/sableexport region <名字>§c（或导出页的「选区导出」按钮）";

    /** {@link #DISABLED_MESSAGE} without formatting codes. */
    public static final String DISABLED_TEXT =
            "本地蓝图导出已停用 —— 请用 /sableexport select + /sableexport region <名字>（或导出页的「选区导出」按钮）";

    /** Throttle for the disabled-export log line: at most once per this
     *  interval, counting the suppressed calls in between. */
    private static final long DISABLED_LOG_INTERVAL_NANOS = 10_000_000_000L; // 10 s
    /**
     * Zero means nothing has been logged yet, so the first refusal always logs.
     */
    private static final AtomicLong DISABLED_LOGGED_AT = new AtomicLong(0L);
    /**
     * Refusals skipped since the last log line; reported and reset to zero when the next line is
     * written.
     */
    private static final AtomicLong DISABLED_SUPPRESSED = new AtomicLong(0L);

    private static KeyMapping openExporter;

    private BlueprintExporter() {
    }

    /**
     * The export mode needs the sable_schematic_api mod; without it nothing is registered. The
     * Photomancy hook runs through enqueueWork, on the main thread after parallel setup.
     */
    public static void onClientSetup(FMLClientSetupEvent event) {
        if (!ModList.get().isLoaded("sable_schematic_api")) {
            LOGGER.info("blueprint tool not present; skipping the export mode");
            return;
        }
        event.enqueueWork(PhotomancyIntegration::register);
    }

    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        openExporter = new KeyMapping("key.sableblueprintexporter.open",
                InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_O, "key.categories.sableblueprintexporter");
        event.register(openExporter);
    }

    public static void onClientTick(ClientTickEvent.Post event) {
        // Drive any armed capture; errors are logged so the tick goes on.
        try { CaptureExport.tick(); } catch (Throwable t) { LOGGER.error("sableexport capture tick failed", t); }
        // Null until onRegisterKeys has run.
        if (openExporter == null) return;
        // Drains every queued press. After the first press opens the screen, mc.screen is no
        // longer null, so the remaining presses in this tick do nothing.
        while (openExporter.consumeClick()) {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null && mc.screen == null) {
                mc.setScreen(new BlueprintExportScreen());
            }
        }
    }

    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // Brigadier takes a matching literal before an argument. So where, capture, gui, select,
        // region and all never reach the trailing name argument as a group name.
        event.getDispatcher().register(Commands.literal("sableexport")
                .then(Commands.literal("where").executes(c -> {
                    BlueprintBake.reportDirs(c.getSource());
                    return 1;
                }))
                // Arm a capture: `/sableexport capture [name] [radius]` or
                // `/sableexport capture [radius]`; radius 8..64, default 24.
                .then(Commands.literal("capture")
                        .then(Commands.argument("radius", IntegerArgumentType.integer(8, 64))
                                .executes(c -> capture("capture", IntegerArgumentType.getInteger(c, "radius"))))
                        .then(Commands.argument("name", StringArgumentType.string())
                                .executes(c -> capture(StringArgumentType.getString(c, "name"), 24.0))
                                .then(Commands.argument("radius", IntegerArgumentType.integer(8, 64))
                                        .executes(c -> capture(StringArgumentType.getString(c, "name"),
                                                IntegerArgumentType.getInteger(c, "radius")))))
                        .executes(c -> capture("capture", 24.0)))
                // The export GUI, same as the exporter key.
                .then(Commands.literal("gui").executes(c -> {
                    // Unlike the key, this opens the screen without checking for a player or an
                    // already open screen.
                    Minecraft.getInstance().setScreen(new BlueprintExportScreen());
                    return 1;
                }))
                // Region selection: `select` toggles the corner picker,
                // `region [name]` exports the selected box.
                .then(Commands.literal("select").executes(c ->
                        select(c.getSource())))
                .then(Commands.literal("region")
                        .then(Commands.argument("name", StringArgumentType.string())
                                .executes(c -> region(c.getSource(),
                                        StringArgumentType.getString(c, "name"))))
                        .executes(c -> region(c.getSource(), "region")))
                // `/sableexport all` — the whole-scene bake, same as bare `/sableexport`.
                .then(Commands.literal("all").executes(c ->
                        run(c.getSource(), null)))
                // `/sableexport <name>` — bake restricted to the named group.
                .then(Commands.argument("name", StringArgumentType.string()).executes(c ->
                        run(c.getSource(), StringArgumentType.getString(c, "name"))))
                // Bare `/sableexport` — the whole-scene bake.
                .executes(c -> run(c.getSource(), null)));
    }

    private static int run(CommandSourceStack source, String group) {
        // A refusal returns 0 and reports DISABLED_MESSAGE as a failure. The bake is never
        // entered.
        if (!BlueprintBake.blueprintExportEnabled()) {
            logBlueprintExportDisabled("command");
            source.sendFailure(Component.literal(DISABLED_MESSAGE));
            return 0;
        }
        // Any Throwable from the bake becomes a chat failure and a logged error, so the command
        // never throws out to the dispatcher.
        try {
            return BlueprintBake.run(source, group);
        } catch (Throwable t) {
            LOGGER.error("sableexport failed", t);
            source.sendFailure(Component.literal("sableexport failed: " + t));
            return 0;
        }
    }

    /** Log (throttled) that the blueprint export was refused while disabled.
     *  {@code by} names the call site. */
    public static void logBlueprintExportDisabled(String by) {
        long now = System.nanoTime();
        long prev = DISABLED_LOGGED_AT.get();
        // Inside the 10 s window the call is only counted. For example, a refusal 3 s after the
        // last line is suppressed.
        if (prev != 0L && now - prev < DISABLED_LOG_INTERVAL_NANOS) {
            DISABLED_SUPPRESSED.incrementAndGet();
            return;
        }
        // When two threads race past the window check, only the one whose compareAndSet wins logs.
        // The other counts as suppressed.
        if (!DISABLED_LOGGED_AT.compareAndSet(prev, now)) {
            DISABLED_SUPPRESSED.incrementAndGet();
            return;
        }
        LOGGER.info("blueprint-export: disabled reason=config by={} suppressed={}",
                by, DISABLED_SUPPRESSED.getAndSet(0L));
    }

    /** A chat-directed {@link CommandSourceStack}: success and failure
     *  feedback goes to the client chat via the {@link CommandSource} below.
     *  {@code name} labels the source; defaults to {@code sableexport}. */
    public static CommandSourceStack chatSource(String name) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc == null ? null : mc.player;
        Vec3 pos = player == null ? Vec3.ZERO : player.position();
        String n = name == null ? "sableexport" : name;
        // Permission level 4, no level or server and a zero rotation. The position is the
        // player's, or the origin when there is no player.
        return new CommandSourceStack(CHAT_SOURCE, pos, Vec2.ZERO, null, 4, n,
                Component.literal(n), null, player);
    }

    /**
     * Messages are dropped when there is no local player. shouldInformAdmins is false, so nothing
     * is broadcast to operators.
     */
    private static final CommandSource CHAT_SOURCE = new CommandSource() {
        @Override
        public void sendSystemMessage(Component message) {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && mc.player != null) mc.player.displayClientMessage(message, false);
        }
        @Override
        public boolean acceptsSuccess() { return true; }
        @Override
        public boolean acceptsFailure() { return true; }
        @Override
        public boolean shouldInformAdmins() { return false; }
    };

    /**
     * An integer radius from the command is widened to double. A failure is only logged, with no
     * chat feedback, and returns 0.
     */
    private static int capture(String name, double radius) {
        try {
            CaptureExport.arm(name, radius);
            return 1;
        } catch (Throwable t) {
            LOGGER.error("sableexport capture failed", t);
            return 0;
        }
    }

    /** Toggle region-select mode. */
    private static int select(CommandSourceStack source) {
        try {
            return RegionSelectMode.toggle(source);
        } catch (Throwable t) {
            LOGGER.error("sableexport select failed", t);
            source.sendFailure(Component.literal("sableexport select failed: " + t));
            return 0;
        }
    }

    /** Export the selected region. */
    private static int region(CommandSourceStack source, String name) {
        try {
            return RegionExport.run(source, name);
        } catch (Throwable t) {
            LOGGER.error("sableexport region failed", t);
            source.sendFailure(Component.literal("sableexport region failed: " + t));
            return 0;
        }
    }
}
