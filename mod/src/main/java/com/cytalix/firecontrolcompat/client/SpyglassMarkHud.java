/*
 * Draws a client HUD after the game GUI each frame. While a spyglass is in use, a ray cast finds a
 * hit at most once every three game ticks; the hit is shown as a light cyan corner bracket at the
 * screen center with its distance. Whenever a mark is active, its structure is projected to screen
 * with the camera's basis vectors and outlined by a green square. render runs updatePick, drawPick
 * and drawMark in that order, and the static pick and scannedTick carry the ray result between
 * frames until logout resets them.
 */
package com.cytalix.firecontrolcompat.client;

import com.hooya.stabilizedturret.client.ClientRadarState;
import com.hooya.stabilizedturret.mixin.client.GameRendererAccessor;
import com.cytalix.firecontrolcompat.SpyglassMarkRay;
import com.cytalix.firecontrolcompat.SpyglassMarkState;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

import org.joml.Vector3f;

/**
 * 望远镜瞄准标记 client 渲染：开镜时屏幕中心 SABLE 结构的 CornerFrame 预瞄帧，
 * 以及已标记目标的「绿」连通矩形。
 */
@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class SpyglassMarkHud {
    /** 绿：已标记目标（连通矩形）。 */
    private static final int FRAME_COLOR = 0xFF00FF00;
    /** 浅青：屏幕中心 SABLE 结构预瞄帧。 */
    private static final int PICK_COLOR = 0xFFB3FFFF;
    /**
     * Half size used when the marked structure has no bounds or its box projects fully behind the
     * camera; drawMark halves it, so 28 gives a square of half size 14.
     */
    private static final int FALLBACK_HALF = 28;
    /**
     * The distance label is drawn 6 pixels below the bracket's bottom edge.
     */
    private static final int PICK_HALF = 16;

    private static final long SCAN_INTERVAL_TICKS = 3L;
    /**
     * Last game tick that updatePick handled; Long.MIN_VALUE never equals a real tick, so the
     * first scan after a reset is never skipped.
     */
    private static long scannedTick = Long.MIN_VALUE;
    /**
     * Kept across frames so the bracket stays visible between scans; null when not scoped or the
     * ray found nothing.
     */
    private static SpyglassMarkRay.Hit pick;

    private SpyglassMarkHud() {
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the mark and the ray cache so the next world starts with neither a mark nor a
        // stale pick.
        SpyglassMarkState.apply(false, null, null);
        pick = null;
        scannedTick = Long.MIN_VALUE;
    }

    @SubscribeEvent
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics graphics = event.getGuiGraphics();

        // When this returns early, updatePick is skipped, so pick keeps its last value until the
        // HUD draws again.
        if (mc.player == null || mc.options.hideGui || mc.screen != null || mc.getOverlay() != null) {
            return;
        }
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        updatePick(mc);
        drawPick(graphics, mc);
        drawMark(graphics, mc, partialTick);
    }

    /** 节流射线：仅在开镜时每 {@link #SCAN_INTERVAL_TICKS} 游戏刻扫一次。 */
    private static void updatePick(Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null || !scoped(player)) {
            pick = null;
            return;
        }
        long now = mc.level.getGameTime();
        // Several frames can render within one tick; this guard lets each tick be handled once.
        if (now == scannedTick) {
            return;
        }
        scannedTick = now;
        // scannedTick was already set, so a skipped tick is not retried; with interval 3, ticks
        // 300 and 303 cast while 301 and 302 keep the previous pick.
        if (now % SCAN_INTERVAL_TICKS != 0L) {
            return;
        }
        // Casts from the eye along the look direction, out to 4096 blocks; hit() is null when
        // nothing was found.
        pick = SpyglassMarkRay
                .find(mc.level, player.getEyePosition(), player.getLookAngle(), player.position(), 4096.0)
                .hit();
    }

    private static boolean scoped(LocalPlayer player) {
        return player.isUsingItem() && player.getUseItem().is(Items.SPYGLASS);
    }

    /** 屏幕中心 SABLE 结构预瞄帧（CornerFrame）+ 距离，可标记性的肉眼确认。 */
    private static void drawPick(GuiGraphics graphics, Minecraft mc) {
        SpyglassMarkRay.Hit hit = pick;
        if (hit == null || mc.player == null) {
            return;
        }
        int centerX = graphics.guiWidth() / 2;
        int centerY = graphics.guiHeight() / 2;
        drawCornerFrame(graphics, centerX, centerY, PICK_HALF, PICK_COLOR);
        double distance = mc.player.getEyePosition().distanceTo(hit.point());
        // %.0f rounds to whole metres, and Locale.ROOT keeps the number format the same in every
        // locale.
        String tag = String.format(Locale.ROOT, "SABLE 结构  %.0f 米", distance);
        graphics.drawCenteredString(mc.font, tag, centerX, centerY + PICK_HALF + 6, PICK_COLOR);
    }

    /** 已标记目标的「绿」连通矩形。 */
    private static void drawMark(GuiGraphics graphics, Minecraft mc, float partialTick) {
        if (!SpyglassMarkState.isActive()) {
            return;
        }
        Vec3 point = SpyglassMarkState.point();
        AABB aabb = boundsOf(SpyglassMarkState.structureId());
        if (aabb != null) {
            // When bounds are known, the box center replaces the stored mark point as the square's
            // anchor.
            point = aabb.getCenter();
        }
        int screenWidth = graphics.guiWidth();
        int screenHeight = graphics.guiHeight();
        int[] center = project(mc, point, screenWidth, screenHeight, partialTick);
        // Null means the anchor is at or behind the near cutoff, so no square is drawn.
        if (center == null) {
            return;
        }

        int half = FALLBACK_HALF;
        if (aabb != null) {
            int[] size = projectedSize(mc, aabb, screenHeight, partialTick);
            if (size != null) {
                // Example: a 40 by 20 pixel box gives (40 + 1) / 2 + 2 = 22, with a floor of 7.
                half = Math.max(7, (Math.max(size[0], size[1]) + 1) / 2 + 2);
            }
        }
        // The square uses half of that size, at least 2; 22 gives 11 and the fallback 28 gives 14.
        int squareHalf = Math.max(2, Math.round(half * 0.5F));
        drawConnectedSquare(graphics, center[0], center[1], squareHalf);
    }

    private static AABB boundsOf(UUID id) {
        if (id == null) {
            return null;
        }
        // Radar contacts are checked first; contacts with null bounds are passed over, and the ray
        // helper's lookup in the current level is the last resort.
        List<ClientRadarState.Contact> contacts = ClientRadarState.getContacts();
        if (contacts != null) {
            for (ClientRadarState.Contact contact : contacts) {
                if (id.equals(contact.id()) && contact.bounds() != null) {
                    return contact.bounds();
                }
            }
        }
        return SpyglassMarkRay.bounds(Minecraft.getInstance().level, id);
    }

    /** 世界到屏幕中心的投影（针孔相机）；目标在相机后方返回 null。 */
    private static int[] project(Minecraft mc, Vec3 world, int screenWidth, int screenHeight, float partialTick) {
        Camera camera = mc.gameRenderer.getMainCamera();
        Vec3 rel = world.subtract(camera.getPosition());
        Vector3f look = camera.getLookVector();
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        // Depth along the view direction; points within 0.05 of the camera plane or behind it are
        // rejected, which also avoids dividing by a near-zero depth.
        double z = rel.dot(new Vec3(look.x, look.y, look.z));
        if (z <= 0.05D) {
            return null;
        }
        double scale = pixelScale(mc, camera, screenHeight, partialTick);
        // The left vector is negated so x grows to the right. Example: scale 500, a point 2 blocks
        // right of the camera at depth 10 lands 100 pixels right of center.
        int screenX = screenWidth / 2 + (int) Math.round(-rel.dot(new Vec3(left.x, left.y, left.z)) * scale / z);
        int screenY = screenHeight / 2 + (int) Math.round(-rel.dot(new Vec3(up.x, up.y, up.z)) * scale / z);
        return new int[] {screenX, screenY};
    }

    /** AABB 八顶点投影的屏幕包围盒 {w, h}。{@code null}=全在背后。 */
    private static int[] projectedSize(Minecraft mc, AABB aabb, int screenHeight, float partialTick) {
        Camera camera = mc.gameRenderer.getMainCamera();
        Vector3f lookVec = camera.getLookVector();
        Vector3f leftVec = camera.getLeftVector();
        Vector3f upVec = camera.getUpVector();
        Vec3 look = new Vec3(lookVec.x, lookVec.y, lookVec.z);
        Vec3 left = new Vec3(leftVec.x, leftVec.y, leftVec.z);
        Vec3 up = new Vec3(upVec.x, upVec.y, upVec.z);
        double scale = pixelScale(mc, camera, screenHeight, partialTick);
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        int count = 0;
        // The min and max of each axis combine into the box's eight corners.
        double[] xs = {aabb.minX, aabb.maxX};
        double[] ys = {aabb.minY, aabb.maxY};
        double[] zs = {aabb.minZ, aabb.maxZ};
        for (double x : xs) {
            for (double y : ys) {
                for (double zv : zs) {
                    Vec3 rel = new Vec3(x, y, zv).subtract(camera.getPosition());
                    double z = rel.dot(look);
                    // Corners behind the camera are skipped, so a box that is partly behind is
                    // measured only from its visible corners.
                    if (z <= 0.05D) {
                        continue;
                    }
                    double px = -rel.dot(left) * scale / z;
                    double py = -rel.dot(up) * scale / z;
                    minX = Math.min(minX, px);
                    maxX = Math.max(maxX, px);
                    minY = Math.min(minY, py);
                    maxY = Math.max(maxY, py);
                    count++;
                }
            }
        }
        if (count == 0) {
            return null;
        }
        // Width and height are rounded up and can exceed the screen size for a near, large box.
        return new int[] {(int) Math.ceil(maxX - minX), (int) Math.ceil(maxY - minY)};
    }

    private static double pixelScale(Minecraft mc, Camera camera, int screenHeight, float partialTick) {
        double vFovRad = Mth.DEG_TO_RAD * ((GameRendererAccessor) mc.gameRenderer)
                .stabilizedTurret$getFov(camera, partialTick, true);
        // Pixels per world unit at depth 1. Example: a 70° vertical FOV and a 480-pixel height
        // give 240 / tan 35° ≈ 343.
        return (screenHeight * 0.5D) / Math.tan(vFovRad * 0.5D);
    }

    /** 描边厚度随尺寸自适应（1~4）。 */
    private static void drawConnectedSquare(GuiGraphics graphics, int x, int y, int size) {
        // Example: size 11 gives round(0.66) = 1, and size 50 gives 3.
        int thickness = Mth.clamp(Math.round(size * 0.06F), 1, 4);
        int left = x - size;
        int right = x + size;
        int top = y - size;
        int bottom = y + size;
        // fill excludes its right and bottom edges, hence the +1; the side bars run between the
        // top and bottom bars so the corners are not filled twice.
        graphics.fill(left, top, right + 1, top + thickness, FRAME_COLOR);
        graphics.fill(left, bottom - thickness + 1, right + 1, bottom + 1, FRAME_COLOR);
        graphics.fill(left, top + thickness, left + thickness, bottom - thickness + 1, FRAME_COLOR);
        graphics.fill(right - thickness + 1, top + thickness, right + 1, bottom - thickness + 1, FRAME_COLOR);
    }

    /** 边角括号准星。 */
    private static void drawCornerFrame(GuiGraphics graphics, int cx, int cy, int half, int color) {
        // Example: half 16 gives thickness round(1.28) = 1 and arm max(4, 8) = 8.
        int thickness = Mth.clamp(Math.round(half * 0.08F), 1, 3);
        int arm = Math.max(4, half / 2);
        int left = cx - half;
        int right = cx + half;
        int top = cy - half;
        int bottom = cy + half;

        // Each corner is one horizontal and one vertical bar; unlike the green square, right and
        // bottom are used as exclusive edges here.
        graphics.fill(left, top, left + arm, top + thickness, color);
        graphics.fill(left, top, left + thickness, top + arm, color);
        graphics.fill(right - arm, top, right, top + thickness, color);
        graphics.fill(right - thickness, top, right, top + arm, color);
        graphics.fill(left, bottom - thickness, left + arm, bottom, color);
        graphics.fill(left, bottom - arm, left + thickness, bottom, color);
        graphics.fill(right - arm, bottom - thickness, right, bottom, color);
        graphics.fill(right - thickness, bottom - arm, right, bottom, color);
    }
}
