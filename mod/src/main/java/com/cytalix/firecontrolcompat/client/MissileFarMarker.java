package com.cytalix.firecontrolcompat.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Draws a fog-free, camera-facing marker for unmounted beam-riding rounds that are farther away
 * than {@link #NEAR_LIMIT}, so they stay visible once their own render is culled or fogged out.
 *
 * <p>Each marker is a quad in the camera-relative model-view, drawn with the
 * {@code POSITION_COLOR} shader after the level. Anchors beyond the far plane are pulled in along
 * the view ray and scaled so the on-screen size is kept.
 */
@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class MissileFarMarker {
    /** Distance from which a round gets a marker. */
    public static final double NEAR_LIMIT = 96.0;

    /** Marker size per metre of distance, once above the floor. */
    private static final double ANGULAR_SIZE = 0.0065;
    /** Floor on the marker's size in metres. */
    private static final double MIN_SIZE = 1.9;
    /** Fraction of the far plane the marker is pulled in to. */
    private static final double FAR_PLANE_MARGIN = 0.9;

    /** Maximum number of markers drawn per frame. */
    private static final int MAX_MARKERS = 32;
    /** Frames between telemetry log lines. */
    private static final int REPORT_FRAMES = 120;

    /**
     * Parallel per-frame scratch arrays. Only the first `count` entries written by the current
     * collect() call are valid when paint() reads them.
     */
    private static final double[] MARK_X = new double[MAX_MARKERS];
    private static final double[] MARK_Y = new double[MAX_MARKERS];
    private static final double[] MARK_Z = new double[MAX_MARKERS];
    /** Marker size in metres at the distance it is drawn at. */
    private static final double[] MARK_ANGULAR = new double[MAX_MARKERS];
    /** Distance the marker is actually drawn at: the anchor itself, clamped to the far plane margin. */
    private static final double[] MARK_DRAWN = new double[MAX_MARKERS];

    private static int framesSinceReport;

    private MissileFarMarker() {
    }

    /** The effective render distance in chunks, read live; 8 if the options are not available. */
    public static int renderDistanceChunks() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.options == null) {
                return 8;
            }
            return Math.max(1, minecraft.options.getEffectiveRenderDistance());
        } catch (Throwable weird) {
            return 8;
        }
    }

    /** Render distance in blocks. */
    public static double fogReach() {
        return renderDistanceChunks() * 16.0;
    }

    /** True if a round at this distance gets a marker. */
    public static boolean covers(double distance) {
        return distance >= NEAR_LIMIT;
    }

    /**
     * Angular size in radians with the floor folded in: a fixed angle at long range, a fixed
     * {@link #MIN_SIZE} in metres at short range.
     */
    public static double angularSize(double distance) {
        // The guard avoids dividing by a near-zero distance. At 100 m this gives max(1.9, 0.65) /
        // 100 = 0.019 rad. At 500 m it gives 3.25 / 500 = 0.0065 rad. The floor stops mattering at
        // about 292 m.
        return distance < 1.0e-4 ? ANGULAR_SIZE : Math.max(MIN_SIZE, distance * ANGULAR_SIZE) / distance;
    }

    /** Approximate on-screen size in pixels of an angle in radians. */
    public static double pixels(double angularRadians) {
        // Assumes a 1080-pixel screen height over a 70° field of view. For example, 0.0065 rad ≈
        // 0.372° ≈ 5.8 px.
        return Math.toDegrees(angularRadians) * 1080.0 / 70.0;
    }

    /** The farther of {@link #NEAR_LIMIT} and the fog reach. */
    public static double handoverDistance() {
        // For example, 12 chunks gives a fog reach of 192 m, which wins over 96.
        return Math.max(NEAR_LIMIT, fogReach());
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // With BVR present this marker is not drawn.
        if (CompatBvr.available()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.level == null || minecraft.gameRenderer == null) {
            return;
        }
        Camera camera = event.getCamera();
        if (camera == null) {
            return;
        }
        try {
            collect(event, minecraft, camera.getPosition());
        } catch (Throwable paintFault) {
            // Failures are throttled to one log line per 120 failing frames. The counter is shared
            // with report().
            if (++framesSinceReport >= REPORT_FRAMES) {
                framesSinceReport = 0;
                FireControlCompat.LOGGER.info("[firecontrolcompat] ir-atgm far marker: paint failed: {}",
                        String.valueOf(paintFault));
            }
        }
    }

    private static void collect(RenderLevelStageEvent event, Minecraft minecraft, Vec3 camera) {
        // Fallback far-plane distance for when the renderer cannot report one.
        double handoverFarPlane = 256.0;
        try {
            handoverFarPlane = minecraft.gameRenderer.getDepthFar();
        } catch (Throwable ignored) {
        }
        int round = 0;
        int count = 0;
        double nearest = Double.MAX_VALUE;
        double farthest = 0.0;
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            // `round` counts every unmounted round, including suppressed and out-of-range ones. It
            // is only used for logging.
            if (entity instanceof BeamRidingMissileEntity ir && !ir.firecontrolcompat$isMounted()) {
                round++;
                if (MissileVisualSupport.shouldSuppressNative(entity)) continue;
                Vec3 at = entity.position();
                double distance = at.distanceTo(camera);
                if (!covers(distance)) continue;
                // Uses continue rather than break, so rounds beyond the cap are still counted.
                if (count >= MAX_MARKERS) continue;
                double size = Math.max(MIN_SIZE, distance * ANGULAR_SIZE);
                // Pull the anchor in along the view ray so it stays inside the far plane.
                double drawn = Math.min(distance, Math.max(NEAR_LIMIT, handoverFarPlane * FAR_PLANE_MARGIN));
                double keep = distance < 1.0e-4 ? 1.0 : drawn / distance;
                MARK_X[count] = camera.x + (at.x - camera.x) * keep;
                MARK_Y[count] = camera.y + (at.y - camera.y) * keep;
                MARK_Z[count] = camera.z + (at.z - camera.z) * keep;
                MARK_ANGULAR[count] = size * keep;
                MARK_DRAWN[count] = drawn;
                count++;
                nearest = Math.min(nearest, distance);
                farthest = Math.max(farthest, distance);
            }
        }
        if (count <= 0) {
            report(round, 0, 0.0, 0.0, 0.0, handoverFarPlane);
            return;
        }
        paint(event, count);
        // The logged angle is that of the nearest marked round.
        report(round, count, nearest, farthest, angularSize(nearest), handoverFarPlane);
    }

    private static void paint(RenderLevelStageEvent event, int count) {
        // Reset the global model-view so only the pose stack below transforms the markers.
        RenderSystem.getModelViewStack().pushMatrix().identity();
        RenderSystem.applyModelViewMatrix();
        try {
            BufferBuilder buf = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            if (buf == null) {
                return;
            }
            PoseStack stack = new PoseStack();
            stack.mulPose(event.getModelViewMatrix());
            Camera camera = event.getCamera();
            Vec3 cam = camera.getPosition();
            for (int index = 0; index < count; index++) {
                stack.pushPose();
                // Positions are camera-relative because the pose stack starts from the event's
                // model-view matrix.
                stack.translate(MARK_X[index] - cam.x, MARK_Y[index] - cam.y, MARK_Z[index] - cam.z);
                stack.mulPose(camera.rotation());
                Matrix4f matrix = stack.last().pose();
                float half = (float) (MARK_ANGULAR[index] * 0.5);
                // A larger, faint orange halo under a bright core.
                quad(buf, matrix, half * 2.2f, 1.0f, 0.6f, 0.18f, 0.30f);
                quad(buf, matrix, half, 1.0f, 0.96f, 0.80f, 0.95f);
                stack.popPose();
            }
            flush(buf);
        } finally {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    private static void quad(BufferBuilder buf, Matrix4f matrix, float h, float r, float g, float b, float a) {
        // Culling is disabled during the draw, so the winding of these four corners does not
        // matter.
        buf.addVertex(matrix, -h, -h, 0.0f).setColor(r, g, b, a);
        buf.addVertex(matrix,  h, -h, 0.0f).setColor(r, g, b, a);
        buf.addVertex(matrix,  h,  h, 0.0f).setColor(r, g, b, a);
        buf.addVertex(matrix, -h,  h, 0.0f).setColor(r, g, b, a);
    }

    private static void flush(BufferBuilder buf) {
        // A null mesh means nothing was built, and nothing is drawn.
        MeshData mesh = buf.build();
        if (mesh == null) return;
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // Translucent overlay: don't write depth.
        RenderSystem.depthMask(false);
        try {
            BufferUploader.drawWithShader(mesh);
        } finally {
            // Restores fixed states (depth writes on, cull on, blend off), not whatever was set
            // before the draw.
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    private static void report(int round, int count, double nearest, double farthest,
                               double angularRadians, double handoverFarPlane) {
        // Counts every collected frame, empty ones included. After 120 frames, the next frame with
        // markers logs and resets the counter.
        framesSinceReport++;
        if (count <= 0 || framesSinceReport < REPORT_FRAMES) return;
        framesSinceReport = 0;
        double degrees = Math.toDegrees(angularRadians);
        FireControlCompat.LOGGER.info("[firecontrolcompat] ir-atgm far marker: rounds={} marks={}"
                        + " nearest={} farthest={} angular={}deg px={} limit={} rd={} fog={} farplane={}"
                        + " shader=position_color(fog-free)",
                round,
                count,
                String.format(Locale.ROOT, "%.1f", nearest),
                String.format(Locale.ROOT, "%.1f", farthest),
                String.format(Locale.ROOT, "%.3f", degrees),
                String.format(Locale.ROOT, "%.1f", degrees * 1080.0 / 70.0),
                String.format(Locale.ROOT, "%.0f", 1000.0),
                renderDistanceChunks(),
                String.format(Locale.ROOT, "%.0f", fogReach()),
                String.format(Locale.ROOT, "%.0f", handoverFarPlane));
    }
}
