/*
 * Exports the box chosen through RegionSelection by checking, in order, that a world is loaded,
 * that a selection exists, that both corners are set and that the volume fits the configured cap.
 * Each refusal logs a reason line, sends a failure message and returns 0. A passing box is handed
 * to BlueprintBake.bakeRegion. The reply gives the .obj path under the export folder, the face
 * count and at most four entries from the shared BlueprintExporter.NOTES list. Any throwable from
 * the bake is logged and reported, and the command returns 0 instead of failing in the dispatcher.
 */
package com.cytalix.firecontrolcompat.blueprint;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;

/**
 * {@code /sableexport region [name]} — export the world region read from
 * {@link RegionSelection}. Refuses when no world is loaded, when there is no
 * selection or only one corner, or when the box exceeds
 * {@link BlueprintBake#regionMaxBlocks()}.
 */
public final class RegionExport {

    private RegionExport() {
    }

    /**
     * Returns 1 on a successful export and 0 on any refusal or error, as a command result.
     */
    public static int run(CommandSourceStack source, String name) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.level == null) {
            BlueprintExporter.LOGGER.info("region: refused reason=no-world");
            source.sendFailure(Component.literal("region: 先进世界（no world loaded）"));
            return 0;
        }
        RegionSelection.Box box = RegionSelection.read();
        if (box == null) {
            BlueprintExporter.LOGGER.info(
                    "region: refused reason=no-selection tool-present={} class={}",
                    RegionSelection.available(),
                    "dev.rew1nd.sableschematicapi.tool.client.session.BlueprintToolClientSession");
            source.sendFailure(Component.literal("region: 没有选区 —— 先 /sableexport select "
                    + "再左键点两个对角，或用蓝图工具 library 模式左键点两个对角（Shift+左键清空）"));
            return 0;
        }
        if (!box.bothCorners()) {
            BlueprintExporter.LOGGER.info("region: refused reason=one-corner aabb={} source={}",
                    box.describe(), box.source());
            source.sendFailure(Component.literal("region: 只划了一个角点（" + box.describe()
                    + "）—— 再左键点对角"));
            return 0;
        }
        // The volume is a long, so the int cap is widened before comparing, and a volume beyond
        // int range still counts as too large.
        long vol = box.volume();
        int cap = BlueprintBake.regionMaxBlocks();
        if (vol > cap) {
            BlueprintExporter.LOGGER.info(
                    "region: refused reason=too-large aabb={} volume={} limit={}",
                    box.describe(), vol, cap);
            source.sendFailure(Component.literal("region: 选区太大 " + vol + " 格 > 上限 " + cap
                    + "（config/firecontrolcompat-pod.txt 的 regionMaxBlocks）"));
            return 0;
        }

        try {
            // Clearing first keeps notes left over from an earlier run out of this reply.
            BlueprintExporter.NOTES.clear();
            // Bake the selected box, then report the output path, the face
            // count and up to four collected notes.
            int faces = BlueprintBake.bakeRegion(name, box.aabb(), box.source());
            Path dir = BlueprintBake.exportDir(name);
            String objPath = dir.resolve(BlueprintBake.exportFolderName(name) + ".obj").toString();
            String abs = dir.toAbsolutePath().toString();
            source.sendSuccess(() -> Component.literal(
                    "sableexport region: " + objPath + " (" + faces + " faces)"), false);
            source.sendSuccess(() -> Component.literal("  export dir: " + abs), false);
            // The shared synchronized list is copied before reading, so the loop below never walks
            // it without holding its lock.
            List<String> notes = new ArrayList<>(BlueprintExporter.NOTES);
            for (int i = 0; i < Math.min(notes.size(), 4); i++) {
                // Each note gets its own local variable because the sendSuccess supplier captures
                // it.
                String n = notes.get(i);
                source.sendSuccess(() -> Component.literal("  note: " + n), false);
            }
            return 1;
        } catch (Throwable t) {
            BlueprintExporter.LOGGER.error("sableexport region failed", t);
            source.sendFailure(Component.literal("sableexport region failed: " + t));
            return 0;
        }
    }
}
