/*
 * Lists blueprint candidates from BlueprintBake and offers exports, plus a region export that
 * works whether or not blueprint export is enabled. init rebuilds everything each time the screen
 * opens or Refresh is pressed: it rescans candidates and, only when blueprint export is enabled,
 * adds the selectable list and the Export all and Export selected buttons. The status string is
 * shared by init, the button handlers and render, which draws it at the bottom. Export actions
 * close the screen first and run synchronously on the click, so their results go to chat and the
 * log rather than to status.
 */
package com.cytalix.firecontrolcompat.blueprint;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * GUI for exporting blueprints and the current region selection.
 */
public class BlueprintExportScreen extends Screen {


    /**
     * Cleared and refilled on every init, so it always matches the latest scan.
     */
    private final List<BlueprintBake.Candidate> candidates = new ArrayList<>();

    /**
     * Stays null when blueprint export is disabled, because no list is built then; exportSelected
     * checks for that.
     */
    private BlueprintList list;

    /**
     * Never null; render skips drawing it when empty.
     */
    private String status = "";

    /**
     * Gives region names to the second, so two region exports within the same second get the same
     * name.
     */
    private static final DateTimeFormatter REGION_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    private static final String NO_SELECTION =
            "请先用蓝图工具或 /sableexport select 划出选区";
    private static final String REGION_TOOLTIP =
            "用蓝图工具（或 /sableexport select 左键两次）划好选区后点击，导出为 OBJ（含子关卡/实体）";
    private static final String EXPORT_DISABLED_STATUS =
            "本地蓝图导出已停用 —— 请用 /sableexport select + /sableexport region <名字>（或导出页的「选区导出」按钮）";

    public BlueprintExportScreen() {
        super(Component.literal("Sable Blueprint Export"));
    }

    @Override
    protected void init() {
        candidates.clear();
        candidates.addAll(BlueprintBake.listBlueprints());

        boolean armed = BlueprintBake.blueprintExportEnabled();
        // An enabled screen needs three button rows (footer, +24, +48), a disabled one only two,
        // and both layouts end 8 pixels above the bottom. For example, at height 240 an enabled
        // footer sits at 164.
        int footer = height - (armed ? 76 : 52);
        int listTop = 44;
        // Keeps the list at least 40 pixels tall on short screens: at height 100 with export
        // enabled, footer is 24, so footer - 8 would be 16, and listBottom becomes 84 instead.
        int listBottom = Math.max(listTop + 40, footer - 8);

        if (armed) {
            list = new BlueprintList(minecraft, width, listBottom - listTop, listTop, 24);
            for (BlueprintBake.Candidate candidate : candidates) {
                list.add(new BlueprintList.Entry(candidate));
            }
            addRenderableWidget(list);
        }

        // Added whatever the enabled flag says, so region export stays reachable when blueprint
        // export is off.
        addRenderableWidget(Button.builder(Component.literal("选区导出"), b -> exportRegion())
                .tooltip(Tooltip.create(Component.literal(REGION_TOOLTIP)))
                .bounds(width / 2 - 154, footer, 150, 20).build());

        // rebuildWidgets clears the widgets and runs init again, which rescans the blueprint
        // folders.
        addRenderableWidget(Button.builder(Component.literal("Refresh"), b -> rebuildWidgets())
                .bounds(width / 2 + 4, footer, 150, 20).build());

        addRenderableWidget(Button.builder(Component.literal("Open output folder"), b -> {
                    try {
                        Util.getPlatform().openFile(BlueprintBake.outputDir().toFile());
                    } catch (Exception e) {
                        // Shown through status on the next frame instead of escaping the click
                        // handler.
                        status = "cannot open output folder: " + e;
                    }
                })
                .bounds(width / 2 - 154, footer + 24, 150, 20).build());

        if (armed) {
            addRenderableWidget(Button.builder(Component.literal("Export all"), b -> exportAll())
                    .bounds(width / 2 + 4, footer + 24, 150, 20).build());

            addRenderableWidget(Button.builder(Component.literal("Export selected"), b -> exportSelected())
                    .bounds(width / 2 - 154, footer + 48, 150, 20).build());
        }

        // Cleared when disabled because render draws its own disabled notice in the middle of the
        // screen.
        if (!armed) {
            status = "";
        } else if (candidates.isEmpty()) {
            StringBuilder builder = new StringBuilder("No .nbt found. Searched:");
            for (Path dir : BlueprintBake.candidateDirs()) builder.append(' ').append(dir);
            status = builder.toString();
        } else {
            status = candidates.size() + " blueprint(s) found";
        }
    }

    /**
     * 选区导出按钮：把当前选区导出为 OBJ，文件名带时间戳；没有选区时只提示。
     */
    private void exportRegion() {
        Minecraft mc = Minecraft.getInstance();

        // A null selection means nothing has been marked; the refusal goes to the log, the status
        // line and, if a player exists, red chat text.
        if (RegionSelection.read() == null) {
            BlueprintExporter.LOGGER.info("region: refused reason=no-selection by=gui");
            status = NO_SELECTION;
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.literal("§c" + NO_SELECTION), false);
            }
            return;
        }

        // Closing first means the status line is never seen during or after the export; results
        // reach only the log and chat.
        mc.setScreen(null);
        String name = "region_" + LocalDateTime.now().format(REGION_STAMP);
        // Stays 0 when the export throws, so the final log line then reports 0.
        int written = 0;
        // Throwable is caught so any error from the export is logged and shown in chat instead of
        // leaving the click handler.
        try {
            written = RegionExport.run(BlueprintExporter.chatSource("选区导出"), name);
        } catch (Throwable t) {
            BlueprintExporter.LOGGER.error("region export from the export screen failed", t);
            if (mc.player != null) {
                mc.player.displayClientMessage(Component.literal("§c选区导出失败：" + t), false);
            }
        }
        BlueprintExporter.LOGGER.info("region export: source=gui-button name={} result={}", name, written);
    }

    private void exportSelected() {
        // The flag is checked again at click time because the buttons were built when init last
        // ran.
        if (!BlueprintBake.blueprintExportEnabled()) {
            BlueprintExporter.logBlueprintExportDisabled("gui");
            status = EXPORT_DISABLED_STATUS;
            return;
        }
        BlueprintList.Entry entry = list == null ? null : list.getSelected();
        if (entry == null) {
            status = "Select a blueprint first";
            return;
        }
        runExport(List.of(entry.candidate));
    }

    private void exportAll() {
        if (!BlueprintBake.blueprintExportEnabled()) {
            BlueprintExporter.logBlueprintExportDisabled("gui");
            status = EXPORT_DISABLED_STATUS;
            return;
        }
        if (candidates.isEmpty()) {
            status = "Nothing to export";
            return;
        }
        runExport(new ArrayList<>(candidates));
    }

    /**
     * The bake runs synchronously; the screen is closed before it starts and the results are
     * reported in chat.
     */
    private void runExport(List<BlueprintBake.Candidate> candidates) {
        if (!BlueprintBake.blueprintExportEnabled()) {
            BlueprintExporter.logBlueprintExportDisabled("gui");
            status = EXPORT_DISABLED_STATUS;
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);

        // Each candidate yields an outcome; the ok ones are counted for the summary line.
        List<BlueprintBake.Outcome> outcomes = BlueprintBake.bakeAll(candidates, null);
        int good = 0;
        for (BlueprintBake.Outcome o : outcomes) {
            if (o.ok()) good++;
        }
        // Without a player nothing is written to chat, though the bake has already run.
        if (mc.player != null) {
            mc.player.displayClientMessage(
                    Component.literal("[Sable] exported " + good + "/" + outcomes.size()
                            + " blueprint(s) to " + BlueprintBake.outputDirSafe()), false);
            for (BlueprintBake.Outcome o : outcomes) {
                mc.player.displayClientMessage(Component.literal(
                        "  " + (o.ok() ? "OK   " : "FAIL ") + o.name() + " - " + o.detail()), false);
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);

        graphics.drawCenteredString(font, title, width / 2, 12, 0xFFFFFF);
        graphics.drawCenteredString(font,
                Component.literal("Output: " + BlueprintBake.outputDirSafe()),
                width / 2, 26, 0xA0A0A0);

        // Read on every frame, so the notice follows the current flag even if it changed since
        // init.
        if (!BlueprintBake.blueprintExportEnabled()) {
            graphics.drawCenteredString(font,
                    Component.literal(EXPORT_DISABLED_STATUS),
                    width / 2, 52, 0xFF5555);
            graphics.drawCenteredString(font,
                    Component.literal(REGION_TOOLTIP),
                    width / 2, 68, 0xA0A0A0);
        }
        if (!status.isEmpty()) {
            graphics.drawCenteredString(font, Component.literal(status), width / 2, height - 14, 0xE0E0E0);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the screen is open.
        return false;
    }

    static class BlueprintList extends ObjectSelectionList<BlueprintList.Entry> {

        BlueprintList(Minecraft mc, int width, int height, int y0, int itemHeight) {
            super(mc, width, height, y0, itemHeight);
        }

        @Override
        public int getRowWidth() {
            // Rows have a fixed width of 300 pixels, centred by the list, whatever the screen
            // width.
            return 300;
        }

        void add(Entry entry) {
            this.addEntry(entry);
        }

        static class Entry extends ObjectSelectionList.Entry<Entry> {
            final BlueprintBake.Candidate candidate;

            Entry(BlueprintBake.Candidate candidate) {
                this.candidate = candidate;
            }

            @Override
            public void render(GuiGraphics graphics, int index, int y, int x, int entryWidth, int entryHeight,
                               int mouseX, int mouseY, boolean hovered, float partialTick) {
                // Hovered rows are drawn in a yellow tint; others in white.
                int color = hovered ? 0xFFFF80 : 0xFFFFFF;
                graphics.drawString(Minecraft.getInstance().font, candidate.name, x + 4, y + 7, color, false);
            }

            @Override
            public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Claiming every click lets the list make this row the selected one, which
                // exportSelected then reads.
                return true;
            }

            @Override
            public Component getNarration() {
                // Narration speaks the same name that render draws.
                return Component.literal(candidate.name);
            }
        }
    }
}
