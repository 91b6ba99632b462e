/*
 * Builds the blueprint tool's export page and runs its button actions on the client. `create` lays
 * out a fixed-size column: a header, a button row, the selection label, then either a live
 * local-blueprint list or a disabled notice, then the status label and a hint. The export flag is
 * read once when the page is built, and every local-export action checks it again when clicked.
 * Local exports read each entry's compressed NBT and bake it through BlueprintBake. Each entry's
 * result and an overall summary are written to chat, while `BlueprintList` polls the session's
 * revision counter on every tick to keep its rows current.
 */
package com.cytalix.firecontrolcompat.blueprint.photomancy;

import com.lowdragmc.lowdraglib2.gui.texture.Icons;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.cytalix.firecontrolcompat.blueprint.BlueprintBake;
import com.cytalix.firecontrolcompat.blueprint.BlueprintExporter;
import com.cytalix.firecontrolcompat.blueprint.RegionExport;
import com.cytalix.firecontrolcompat.blueprint.RegionSelection;

import dev.rew1nd.sableschematicapi.tool.client.session.BlueprintToolClientSession;
import dev.rew1nd.sableschematicapi.tool.client.storage.BlueprintToolLocalFiles;
import dev.rew1nd.sableschematicapi.tool.ui.BlueprintToolUiKit;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.FlexDirection;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * The export page of the blueprint tool: a one-step region export plus, when enabled,
 * export actions for local blueprints. Results are reported as chat messages.
 */
public final class BlueprintExportPage {

    /** Tooltip of the region export button. */
    private static final String REGION_TOOLTIP =
            "用蓝图工具（或 /sableexport select 左键两次）划好选区后点击，导出为 OBJ（含子关卡/实体）";

    /** Chat line when region export is clicked without a selection. */
    private static final String NO_SELECTION =
            "请先用蓝图工具或 /sableexport select 划出选区";

    /**
     * Time is stamped to the second, so two region exports started in the same second get the same
     * name.
     */
    private static final DateTimeFormatter REGION_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");

    private BlueprintExportPage() {
    }

    /**
     * Builds a new tree on each call. The enabled flag is read once here, so a page already open
     * keeps its layout if the flag later changes.
     */
    public static UIElement create(Player player) {
        UIElement root = new UIElement()
                .setId("sable_blueprint_export_page")
                .layout(layout -> {
                    // The root is pinned at the origin with a fixed 360x224 size. The 360-wide
                    // children fill its width.
                    layout.positionType(TaffyPosition.ABSOLUTE);
                    layout.left(0);
                    layout.top(0);
                    layout.width(360);
                    layout.height(224);
                    layout.flexDirection(FlexDirection.COLUMN);
                    layout.alignItems(AlignItems.CENTER);
                    layout.gapAll(4);
                });

        // The local-blueprint buttons and list only appear while blueprint export is enabled;
        // otherwise a notice replaces the list, leaving just the region export.
        boolean blueprintExport = BlueprintBake.blueprintExportEnabled();

        // One-step region export of the current selection.
        Button regionButton = BlueprintToolUiKit.textButton(Component.literal("选区导出"));
        regionButton.layout(layout -> {
            layout.width(88);
            layout.height(16);
        });
        regionButton.style(style -> style.tooltips(Component.literal(REGION_TOOLTIP)));
        // Each lambda captures the page's player, and the action runs only when the button is
        // clicked.
        regionButton.setOnClick(event -> exportRegion(player));

        Button exportSelectedButton = BlueprintToolUiKit.iconButton(Icons.EXPORT,
                BlueprintToolUiKit.tr("ui.export_selected"));
        exportSelectedButton.layout(layout -> {
            layout.width(18);
            layout.height(16);
        });
        exportSelectedButton.setOnClick(event -> exportSelected(player));

        Button exportAllButton = BlueprintToolUiKit.textButton(BlueprintToolUiKit.tr("ui.export_all"));
        exportAllButton.layout(layout -> {
            layout.width(96);
            layout.height(16);
        });
        exportAllButton.setOnClick(event -> exportAll(player));

        Button openOutputButton = BlueprintToolUiKit.iconButton(Icons.FOLDER,
                BlueprintToolUiKit.tr("ui.open_output"));
        openOutputButton.layout(layout -> {
            layout.width(18);
            layout.height(16);
        });
        openOutputButton.setOnClick(event -> openOutput(player));

        UIElement buttonRow = new UIElement()
                .layout(layout -> {
                    layout.width(360);
                    layout.height(16);
                    layout.flexDirection(FlexDirection.ROW);
                    layout.gapAll(4);
                });
        // Region export is always first and the folder button always last. The two local-export
        // buttons sit between them only while export is enabled.
        buttonRow.addChildren(regionButton);
        if (blueprintExport) {
            buttonRow.addChildren(exportSelectedButton, exportAllButton);
        }
        buttonRow.addChildren(openOutputButton);

        // Local-blueprint list — gated: live when the export is on, disabled notice otherwise.
        UIElement localSection = blueprintExport
                ? BlueprintList.create(player, 360f, 132f)
                : disabledNotice();

        root.addChildren(
                BlueprintToolUiKit.modeHeader(component("mode.export")),
                buttonRow,
                BlueprintToolUiKit.boundLabel(BlueprintToolClientSession::selectionLabel),
                localSection,
                BlueprintToolUiKit.boundLabel(BlueprintToolClientSession::status),
                hint());
        return root;
    }

    /** Shown in place of the local-blueprint list while blueprint export is disabled. */
    private static UIElement disabledNotice() {
        UIElement box = new UIElement().layout(layout -> {
            layout.width(360);
            layout.height(132);
            layout.flexDirection(FlexDirection.COLUMN);
            layout.alignItems(AlignItems.CENTER);
            layout.gapAll(4);
        });
        box.addChildren(
                line("本地蓝图导出已停用", ChatFormatting.RED),
                line("请用 /sableexport select 划选区", ChatFormatting.GRAY),
                line("再点下方「选区导出」按钮", ChatFormatting.GRAY),
                line("（/sableexport region <名字> 效果相同）", ChatFormatting.DARK_GRAY));
        return box;
    }

    private static Label line(String text, ChatFormatting color) {
        var label = BlueprintToolUiKit.bareLabel(Horizontal.CENTER);
        label.setText(Component.literal(text).withStyle(color));
        label.layout(layout -> {
            layout.width(352);
            layout.height(20);
        });
        return label;
    }

    private static Label hint() {
        Label label = BlueprintToolUiKit.bareLabel(Horizontal.LEFT);
        label.setText(Component.translatable("sableblueprintexporter.page.hint"));
        label.layout(layout -> {
            layout.width(360);
            layout.height(28);
        });
        return label;
    }

    private static Component component(String key, Object... args) {
        return Component.translatable("sableblueprintexporter." + key, args);
    }

    // ---- actions (results are reported via player.displayClientMessage) ----

    /** Exports the current selection as OBJ under a timestamped name. Refuses with nothing selected. */
    private static void exportRegion(Player player) {
        // A null selection is refused before the screen is closed, so the menu stays open and the
        // reason appears in chat.
        if (RegionSelection.read() == null) {
            BlueprintExporter.LOGGER.info("region: refused reason=no-selection by=gui");
            message(player, ChatFormatting.RED, NO_SELECTION);
            return;
        }
        // Close the tool menu before exporting.
        Minecraft.getInstance().setScreen(null);
        // Produces the prefix region_ followed by the local time in the REGION_STAMP pattern.
        String name = "region_" + LocalDateTime.now().format(REGION_STAMP);
        int result;
        // Catching Throwable means any failure, errors included, is logged and reported in chat
        // instead of reaching the UI. On failure the logged result is 0.
        try {
            result = RegionExport.run(BlueprintExporter.chatSource("选区导出"), name);
        } catch (Throwable all) {
            BlueprintExporter.LOGGER.error("region export from the blueprint tool page failed", all);
            message(player, ChatFormatting.RED, "选区导出失败：" + all);
            result = 0;
        }
        BlueprintExporter.LOGGER.info("region export: source=gui-page name={} result={}", name, result);
    }

    /**
     * Checks the flag again at click time. With no blueprint selected, it sets a session status
     * key and echoes it in yellow rather than exporting.
     */
    private static void exportSelected(Player player) {
        if (!BlueprintBake.blueprintExportEnabled()) {
            BlueprintExporter.logBlueprintExportDisabled("gui");
            message(player, ChatFormatting.RED,
                    "本地蓝图导出已停用 —— 请用 /sableexport select + /sableexport region <名字>（或导出页的「选区导出」按钮）");
            return;
        }
        BlueprintToolLocalFiles.Entry selected = BlueprintToolClientSession.selectedBlueprint();
        if (selected == null) {
            BlueprintToolClientSession.setStatusKey("select_file");
            BlueprintToolClientSession.notifyStatus(player, ChatFormatting.YELLOW);
            return;
        }
        runExport(player, List.of(selected));
    }

    /**
     * Exports every local blueprint the session lists. An empty list gives a yellow
     * no_local_schematics status and nothing else.
     */
    private static void exportAll(Player player) {
        if (!BlueprintBake.blueprintExportEnabled()) {
            BlueprintExporter.logBlueprintExportDisabled("gui");
            message(player, ChatFormatting.RED,
                    "本地蓝图导出已停用 —— 请用 /sableexport select + /sableexport region <名字>（或导出页的「选区导出」按钮）");
            return;
        }
        List<BlueprintToolLocalFiles.Entry> all = BlueprintToolClientSession.localBlueprints();
        if (all.isEmpty()) {
            BlueprintToolClientSession.setStatusKey("no_local_schematics");
            BlueprintToolClientSession.notifyStatus(player, ChatFormatting.YELLOW);
            return;
        }
        runExport(player, all);
    }

    /**
     * Opens BlueprintBake's output directory with the platform's file handler. Any failure becomes
     * a red read_failed status carrying the throwable's text.
     */
    private static void openOutput(Player player) {
        try {
            Util.getPlatform().openFile(BlueprintBake.outputDir().toFile());
        } catch (Throwable all) {
            BlueprintToolClientSession.setStatusKey("status.read_failed", String.valueOf(all));
            BlueprintToolClientSession.notifyStatus(player, ChatFormatting.RED);
        }
    }

    /**
     * Repeats the enabled check so every path into a local export is guarded. Failures are per
     * entry and the loop continues past them. For three entries where one throws, chat shows two
     * green lines, one red line, then "exported 2/3".
     */
    private static void runExport(Player player, List<BlueprintToolLocalFiles.Entry> entries) {
        if (!BlueprintBake.blueprintExportEnabled()) {
            BlueprintExporter.logBlueprintExportDisabled("gui");
            message(player, ChatFormatting.RED,
                    "本地蓝图导出已停用 —— 请用 /sableexport select + /sableexport region <名字>（或导出页的「选区导出」按钮）");
            return;
        }
        // Close the tool menu; progress is reported in the chat HUD.
        Minecraft.getInstance().setScreen(null);
        int ok = 0;
        for (BlueprintToolLocalFiles.Entry entry : entries) {
            try {
                // `ok` is counted right after the bake, so a later failure to build the path
                // string does not undo the success.
                int triangles = exportOne(entry);
                ok++;
                String outPath;
                // The path is needed only for the message. If exportDir throws IOException, the
                // message falls back to the bare name plus .obj.
                try {
                    outPath = BlueprintBake.exportDir(entry.name())
                            .resolve(BlueprintBake.exportFolderName(entry.name()) + ".obj")
                            .toString();
                } catch (IOException ignored) {
                    outPath = entry.name() + ".obj";
                }
                message(player, ChatFormatting.GREEN,
                        entry.name() + " -> " + outPath + " (" + triangles + " triangles)");
            } catch (Throwable all) {
                BlueprintExporter.LOGGER.error("export failed for {}", entry.name(), all);
                message(player, ChatFormatting.RED, entry.name() + " - " + all);
            }
        }
        message(player, ChatFormatting.AQUA,
                "exported " + ok + "/" + entries.size() + " to " + BlueprintBake.outputDirSafe()
                        + " (one folder per model)");
    }

    /**
     * Reads the entry's bytes and decompresses them as NBT with a 512 MiB (536,870,912-byte) size
     * limit. It returns `bake`'s count, which `runExport` reports as triangles. Read, parse and
     * bake failures propagate to the caller's catch.
     */
    private static int exportOne(BlueprintToolLocalFiles.Entry entry) throws Exception {
        byte[] nbt = BlueprintToolLocalFiles.read(entry);
        CompoundTag root;
        try (ByteArrayInputStream in = new ByteArrayInputStream(nbt)) {
            root = NbtIo.readCompressed(in, NbtAccounter.create(512L * 1024 * 1024));
        }
        return BlueprintBake.bake(root, entry.name());
    }

    private static void message(Player player, ChatFormatting color, String text) {
        // Every line gets the "[Sable] " prefix. Passing false sends it to the chat log rather
        // than the action bar.
        player.displayClientMessage(Component.literal("[Sable] " + text).withStyle(color), false);
    }

    /**
     * A {@link ScrollerView} that rebuilds its rows when the local-blueprint revision changes.
     */
    static final class BlueprintList extends ScrollerView {

        private final Player player;
        private final float rowWidth;
        /**
         * The sentinel lets the constructor's first refresh rebuild, unless the session revision
         * happens to equal it.
         */
        private int revision = Integer.MIN_VALUE;

        private BlueprintList(Player player, float width) {
            this.player = player;
            // For the page's width of 360 this gives 348, which fits inside the container width of
            // 350 (width - 10).
            this.rowWidth = width - 12;
            // Rows are filled during construction, before `create` applies the layout and style.
            refreshIfNeeded();
        }

        static ScrollerView create(Player player, float width, float height) {
            BlueprintList list = new BlueprintList(player, width);
            list.setId("sable_blueprint_export_list");
            list.layout(layout -> {
                layout.width(width);
                layout.height(height);
            });
            list.style(style -> style.backgroundTexture(BlueprintToolUiKit.displayTexture()));
            list.viewContainer(container -> container.layout(layout -> {
                layout.width(width - 10);
                layout.heightAuto();
                layout.flexDirection(FlexDirection.COLUMN);
                layout.gapAll(2);
            }));
            return list;
        }

        @Override
        public void screenTick() {
            super.screenTick();
            // Polls the session on every screen tick, so a change to the local files shows up
            // without reopening the page.
            refreshIfNeeded();
        }

        private void refreshIfNeeded() {
            int now = BlueprintToolClientSession.localBlueprintRevision();
            // Any difference triggers a rebuild, not only an increase.
            if (now != revision) {
                revision = now;
                rebuild();
            }
        }

        private void rebuild() {
            // Old rows are cleared first so a rebuild never duplicates them. An empty list shows a
            // single label row instead.
            clearAllScrollViewChildren();
            List<BlueprintToolLocalFiles.Entry> entries = BlueprintToolClientSession.localBlueprints();
            if (entries.isEmpty()) {
                var empty = BlueprintToolUiKit.bareLabel(Horizontal.LEFT);
                empty.setText(BlueprintToolUiKit.tr("ui.no_local_schematics"));
                empty.layout(layout -> {
                    layout.width(rowWidth);
                    layout.height(16);
                });
                addScrollViewChild(empty);
                return;
            }
            for (BlueprintToolLocalFiles.Entry entry : entries) {
                addScrollViewChild(row(entry));
            }
        }

        private UIElement row(BlueprintToolLocalFiles.Entry entry) {
            Button row = BlueprintToolUiKit.textButton(Component.literal(entry.name()));
            row.layout(layout -> {
                layout.width(rowWidth);
                layout.height(16);
            });
            // Only a left mouse-down (button 0) selects the entry and echoes the status in aqua.
            // Stopping propagation keeps the event from reaching the enclosing elements.
            row.addEventListener("mouseDown", event -> {
                if (event.button == 0) {
                    BlueprintToolClientSession.selectBlueprint(entry);
                    BlueprintToolClientSession.notifyStatus(player, ChatFormatting.AQUA);
                    event.stopPropagation();
                }
            });
            return row;
        }
    }
}
