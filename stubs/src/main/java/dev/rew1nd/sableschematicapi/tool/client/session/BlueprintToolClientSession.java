// Stand-in for Sable Schematic API's BlueprintToolClientSession: the tool's client state (its two selection corners,
// the local blueprint list with its selection, the status line), held in memory.
package dev.rew1nd.sableschematicapi.tool.client.session;

import dev.rew1nd.sableschematicapi.tool.client.storage.BlueprintToolLocalFiles;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BlueprintToolClientSession {
    private static Vec3 start;
    private static Vec3 end;
    private static List<BlueprintToolLocalFiles.Entry> local = List.of();
    private static int revision;
    private static BlueprintToolLocalFiles.Entry selected;
    private static Component status = Component.empty();

    private BlueprintToolClientSession() {
    }

    /** The tool's left clicks: the first corner, then the second (null for none). */
    public static void setCorners(Vec3 first, Vec3 second) {
        start = first;
        end = second;
    }

    public static boolean hasRange() {
        return start != null && end != null;
    }

    /** The whole blocks between the corners, or the first corner's block alone; null with no corner. */
    public static AABB selectionBox() {
        if (start == null) return null;
        BlockPos a = BlockPos.containing(start);
        BlockPos b = BlockPos.containing(end == null ? start : end);
        return new AABB(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
            Math.max(a.getX(), b.getX()) + 1, Math.max(a.getY(), b.getY()) + 1, Math.max(a.getZ(), b.getZ()) + 1);
    }

    public static Component selectionLabel() {
        AABB box = selectionBox();
        return Component.literal(box == null ? "no selection" : box.toString());
    }

    /** The blueprints saved on this client; a new list bumps the revision. */
    public static void setLocalBlueprints(List<BlueprintToolLocalFiles.Entry> entries) {
        local = List.copyOf(entries);
        revision++;
        if (selected != null && !local.contains(selected)) selected = null;
    }

    public static List<BlueprintToolLocalFiles.Entry> localBlueprints() {
        return local;
    }

    public static int localBlueprintRevision() {
        return revision;
    }

    public static BlueprintToolLocalFiles.Entry selectedBlueprint() {
        return selected;
    }

    public static void selectBlueprint(BlueprintToolLocalFiles.Entry entry) {
        selected = entry;
        setStatusKey("selected", entry.name());
    }

    public static void setStatusKey(String key, Object... args) {
        status = Component.translatable("sable_schematic_api.blueprint_tool." + key, args);
    }

    public static Component status() {
        return status;
    }

    public static void notifyStatus(Player player, ChatFormatting color) {
        player.displayClientMessage(Component.empty().append(status).withStyle(color), false);
    }
}
