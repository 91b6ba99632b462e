/*
 * Renders a beam-riding missile entity in one of two ways: as the baked model of an airframe item,
 * or as a hand-built box with tail and nose fins textured from a pixel skin. The box is used when
 * the model is absent, empty or broken, or when drawing it throws. Each render call orients the
 * pose from movement tracked per entity in a weak map, scales it, tries the item route when
 * enabled, falls back to the box, then writes throttled log records. Two static switches, read
 * once at class load from a system property or a config file, choose the item route and a
 * single-quad diagnostic draw. Draw counts per type and the log throttles are static, so every
 * renderer instance shares them.
 */
package com.cytalix.firecontrolcompat.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class JavaItemMissileRenderer<T extends BeamRidingMissileEntity> extends EntityRenderer<T> {

    /**
     * One-item stack of the airframe; it is both the source of the baked model and the stack
     * handed to the item renderer.
     */
    private final ItemStack airframe;
    /**
     * Label in every log record, and the key under which draws are counted in DRAWS and
     * LAST_DRAWS.
     */
    private final String type;
    /**
     * Uniform scale applied after orientation; it also multiplies the logged length.
     */
    private final float scale;
    /**
     * Texture for the primitive box, also returned by getTextureLocation; the item route samples
     * the block atlas instead.
     */
    private final ResourceLocation texture;
    /**
     * Box length along local z, centred on the origin; it also sets the fin offsets and is the
     * logged length while no model length is measured.
     */
    private final float bodyLength;
    /**
     * Half-width of the square box cross-section.
     */
    private final float bodyRadius;
    private final Skin skin;

    /**
     * Pixel rectangles of the body and fin regions inside a width by height skin texture;
     * firecontrolcompat$rect divides them by the size to get 0..1 UVs.
     */
    public record Skin(
            int width,
            int height,
            int bodyU,
            int bodyV,
            int bodyU2,
            int bodyV2,
            int finU,
            int finV,
            int finU2,
            int finV2) {
    }

    /** What the last model check did, for the log records: baked / empty / threw / missing-sprite(name). */
    private String modelState = "unknown";

    /** Draw the airframe item's baked model instead of the primitive box (system property or pod config). */
    private static final boolean ITEM_MODEL_ROUTE;

    /** Diagnostic: draw only the first quad of the baked model (system property or pod config). */
    private static final boolean ONE_QUAD;

    /**
     * Order is system property first, then the first line of the config file starting with the
     * key, then true. Boolean.parseBoolean is true only for "true" in any case, so "yes" or a typo
     * turns the route off. Any exception falls through to the next source.
     */
    private static boolean firecontrolcompat$readItemModelRoute() {
        try {
            final String property = System.getProperty("firecontrolcompat.airframeItemModel");
            if (property != null) {
                return Boolean.parseBoolean(property.trim());
            }
        } catch (Throwable ignored) {
        }
        try {
            final Path config = Path.of("config/firecontrolcompat-pod.txt");
            if (Files.isRegularFile(config)) {
                for (String line : Files.readAllLines(config, StandardCharsets.UTF_8)) {
                    // Inner spaces are stripped, so "airframeItemModel = false" compacts to
                    // "airframeItemModel=false" and parses as false.
                    final String compact = line.trim().replace(" ", "");
                    final String key = "airframeItemModel=";
                    if (compact.startsWith(key)) {
                        return Boolean.parseBoolean(compact.substring(key.length()));
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // No property and no matching line: the item-model route is on by default.
        return true;
    }

    /**
     * Same lookup as the item-model switch, but every fallback yields false, so the diagnostic
     * stays off unless asked for.
     */
    private static boolean firecontrolcompat$readOneQuad() {
        try {
            final String property = System.getProperty("firecontrolcompat.airframeOneQuad");
            if (property != null) {
                return Boolean.parseBoolean(property.trim());
            }
        } catch (Throwable ignored) {
        }
        try {
            final Path config = Path.of("config/firecontrolcompat-pod.txt");
            if (!Files.isRegularFile(config)) {
                // No config file means the one-quad diagnostic is off.
                return false;
            }
            for (String line : Files.readAllLines(config, StandardCharsets.UTF_8)) {
                final String compact = line.trim().replace(" ", "");
                final String key = "airframeOneQuad=";
                if (compact.startsWith(key)) {
                    return Boolean.parseBoolean(compact.substring(key.length()));
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    static {
        // Both switches are fixed for the life of the class, so a change to the property or the
        // file needs a restart to take effect.
        ITEM_MODEL_ROUTE = firecontrolcompat$readItemModelRoute();
        ONE_QUAD = firecontrolcompat$readOneQuad();
    }

    /** One-shot record of what the item render path actually did. */
    private boolean evidencePrinted;

    /** Model extent along the z axis; -1 until measured from the baked quads. */
    private float modelLength = -1f;

    /** Item-local extents and centre of the baked quads; the centre is shifted by -0.5 on each axis. */
    private Vec3 modelSize = Vec3.ZERO;
    private Vec3 modelCentre = Vec3.ZERO;

    /** Compact two-decimal form for log records. */
    private String firecontrolcompat$format(Vec3 vec) {
        // Locale.ROOT keeps a dot as the decimal mark whatever the user's locale, so records look
        // alike on every machine.
        return String.format(java.util.Locale.ROOT, "%.2f,%.2f,%.2f", vec.x, vec.y, vec.z);
    }

    public JavaItemMissileRenderer(
            EntityRendererProvider.Context context,
            Item airframe,
            String type,
            float scale,
            ResourceLocation texture,
            float bodyLength,
            float bodyRadius,
            Skin skin) {
        super(context);
        // Wrapped once here so each frame reuses the same stack for model lookup and drawing.
        this.airframe = new ItemStack(airframe);
        this.type = type;
        this.scale = scale;
        this.texture = texture;
        this.bodyLength = bodyLength;
        this.bodyRadius = bodyRadius;
        this.skin = skin;
        // Zero radius turns the base renderer's ground shadow off.
        this.shadowRadius = 0;
        FireControlCompat.LOGGER.info(
                "ir-atgm renderer: type={} renderer=JavaItemMissileRenderer airframe={} texture={} scale={} primitive={}x{} route={}",
                type,
                airframe,
                texture,
                String.format(Locale.ROOT, "%.2f", scale),
                String.format(Locale.ROOT, "%.1f", bodyLength),
                String.format(Locale.ROOT, "%.2f", bodyRadius),
                ITEM_MODEL_ROUTE ? "item-model" : "primitive");
    }

    @Override
    public void render(T entity, float entityYaw, float partialTicks, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight) {
        // Entities another source already draws are skipped here, only logged.
        if (MissileVisualSupport.shouldSuppressNative(entity)) {
            // Throttled to one record per 20 game ticks across all renderers.
            firecontrolcompat$reportSuppressed(entity);
            return;
        }
        // Counted before drawing, so a frame whose draw later falls back is still counted.
        firecontrolcompat$countDraw();
        MissileVisualSupport.spawnLongRangeTrail(entity);

        // A new Step starts with no direction and a sentinel tick, so the first frame orients from
        // the entity's own rotation.
        final Step step = STEPS.computeIfAbsent(entity, e -> new Step());
        // Orientation and scale are applied inside this push, so the base render after the pop
        // works in the entity's unrotated frame.
        poseStack.pushPose();
        firecontrolcompat$orient(entity, step, poseStack, partialTicks);

        if (scale != 1.0f) {
            poseStack.scale(scale, scale, scale);
        }

        boolean drewItem = false;
        if (ITEM_MODEL_ROUTE) {
            // The item route gets a buffer source chosen by MissileVisualSupport for the block
            // atlas; the primitive keeps the caller's buffers.
            final MultiBufferSource renderBuffers = MissileVisualSupport.bufferFor(entity, buffers,
                    TextureAtlas.LOCATION_BLOCKS);
            drewItem = firecontrolcompat$drawItemModel(entity, poseStack, renderBuffers);
        }
        // Reached with the route off, or when the model is empty, missing or throws while drawing.
        if (!drewItem) {
            step.draw = "primitive";
            firecontrolcompat$drawPrimitive(poseStack, buffers);
        } else {
            step.draw = "item";
        }

        poseStack.popPose();
        firecontrolcompat$report(entity, step, drewItem);
        super.render(entity, entityYaw, partialTicks, poseStack, buffers, packedLight);
    }

    private boolean firecontrolcompat$drawItemModel(T entity, PoseStack poseStack, MultiBufferSource buffers) {
        // A null result here shows up as state "no-loader" through the check below.
        final BakedModel model = firecontrolcompat$airframeModel(entity);
        if (firecontrolcompat$isEmptyModel(model)) {
            return false;
        }
        // Set only after the emptiness check passes; that check writes its own reason into
        // modelState on failure.
        modelState = "baked";
        try {
            // Reset the shader colour so a leftover tint does not darken the sprite.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            if (ONE_QUAD) {
                // Draws only the first scanned quad and logs its UVs, as a diagnostic of atlas
                // sampling.
                firecontrolcompat$drawOneQuad(model, poseStack, buffers);
            } else {
                // Full-bright: the missile is drawn as emissive.
                Minecraft.getInstance().getItemRenderer().renderStatic(
                        airframe, ItemDisplayContext.NONE, LightTexture.FULL_BRIGHT,
                        OverlayTexture.NO_OVERLAY, poseStack, buffers, entity.level(), entity.getId());
            }
        } catch (Throwable t) {
            // A failed item draw falls back to the primitive airframe.
            modelState = "threw:" + t.getClass().getSimpleName();
            return false;
        }
        // Runs only after a draw without an exception, so measured bounds exist only for a model
        // that drew.
        firecontrolcompat$printItemEvidence(model);
        return true;
    }

    private void firecontrolcompat$drawOneQuad(BakedModel model, PoseStack poseStack, MultiBufferSource buffers) {
        // Fixed seed, scanning the null side and every direction; positions are shifted
        // by -0.5 to centre the item, atlas UVs are used as baked.
        final RandomSource random = RandomSource.create(42L);
        final List<BakedQuad> quads = new ArrayList<>(model.getQuads(null, null, random));
        for (Direction direction : Direction.values()) {
            quads.addAll(model.getQuads(null, direction, random));
        }
        if (quads.isEmpty()) {
            return;
        }
        // Only the first collected quad is drawn; null-side quads come first, then faces in
        // Direction order.
        final BakedQuad first = quads.get(0);
        final int[] data = first.getVertices();
        // Ints per vertex; this code reads position from offsets 0 to 2 and UV from 4 and 5, so a
        // stride under 8 is not read.
        final int stride = data.length / 4;
        if (stride < 8) {
            return;
        }
        // Built from the block atlas location rather than the missile texture, because baked UVs
        // address the atlas.
        final VertexConsumer consumer =
                buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        final Matrix4f matrix = poseStack.last().pose();
        final PoseStack.Pose pose = poseStack.last();
        final float[] xs = new float[4];
        final float[] ys = new float[4];
        final float[] zs = new float[4];
        final float[] us = new float[4];
        final float[] vs = new float[4];
        // Copied into arrays first so the same values feed both the vertex output and the logged
        // UVs.
        for (int v = 0; v < 4; v++) {
            final int o = v * stride;
            xs[v] = Float.intBitsToFloat(data[o]) - 0.5f;
            ys[v] = Float.intBitsToFloat(data[o + 1]) - 0.5f;
            zs[v] = Float.intBitsToFloat(data[o + 2]) - 0.5f;
            us[v] = Float.intBitsToFloat(data[o + 4]);
            vs[v] = Float.intBitsToFloat(data[o + 5]);
        }
        for (int v = 0; v < 4; v++) {
            consumer.addVertex(matrix, xs[v], ys[v], zs[v])
                    .setColor(255, 255, 255, 255)
                    .setUv(us[v], vs[v])
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT)
                    .setNormal(pose, 0f, 1f, 0f);
        }
        FireControlCompat.LOGGER.info(
                "ir-atgm render: type={} quad=1 uv-atlas={}/{} {}/{} {}/{} {}/{} sprite={}",
                type,
                String.format(Locale.ROOT, "%.4f", us[0]), String.format(Locale.ROOT, "%.4f", vs[0]),
                String.format(Locale.ROOT, "%.4f", us[1]), String.format(Locale.ROOT, "%.4f", vs[1]),
                String.format(Locale.ROOT, "%.4f", us[2]), String.format(Locale.ROOT, "%.4f", vs[2]),
                String.format(Locale.ROOT, "%.4f", us[3]), String.format(Locale.ROOT, "%.4f", vs[3]),
                first.getSprite() == null ? "-" : first.getSprite().contents().name());
    }

    /**
     * One record per renderer: sampled sprites, baked bounds, centre and vertex UV range.
     * Also stores the measured length, size and centre for later records. Scanned over
     * the null side and every direction.
     */
    private void firecontrolcompat$printItemEvidence(BakedModel model) {
        if (evidencePrinted) {
            return;
        }
        // Set before the scan, so a scan that throws still logs only once per renderer instance.
        evidencePrinted = true;
        try {
            // Same fixed seed and side order as the emptiness check, so both scans see the same
            // quad list.
            final RandomSource random = RandomSource.create(42L);
            final List<BakedQuad> quads = new ArrayList<>(model.getQuads(null, null, random));
            for (Direction direction : Direction.values()) {
                quads.addAll(model.getQuads(null, direction, random));
            }
            // Insertion order is kept and duplicates merge, so each distinct sprite and atlas
            // region is listed once.
            final Set<String> sprites = new LinkedHashSet<>();
            float minX = Float.MAX_VALUE;
            float minY = Float.MAX_VALUE;
            float minZ = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE;
            float maxY = -Float.MAX_VALUE;
            float maxZ = -Float.MAX_VALUE;
            // UV extremes start inverted at 1 and 0; with no readable vertex the record shows
            // 1.000..0.000.
            float minU = 1f;
            float minV = 1f;
            float maxU = 0f;
            float maxV = 0f;
            for (BakedQuad quad : quads) {
                if (quad.getSprite() != null) {
                    sprites.add(quad.getSprite().contents().name() + "@"
                            + String.format(Locale.ROOT, "%.3f..%.3f/%.3f..%.3f",
                            quad.getSprite().getU0(), quad.getSprite().getU1(),
                            quad.getSprite().getV0(), quad.getSprite().getV1()));
                }
                final int[] data = quad.getVertices();
                final int stride = data.length / 4;
                // Quads with a shorter vertex layout are left out of the bounds and UV range.
                if (stride < 8) {
                    continue;
                }
                for (int v = 0; v < 4; v++) {
                    final int o = v * stride;
                    final float x = Float.intBitsToFloat(data[o]);
                    final float y = Float.intBitsToFloat(data[o + 1]);
                    final float z = Float.intBitsToFloat(data[o + 2]);
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                    maxZ = Math.max(maxZ, z);
                    final float u = Float.intBitsToFloat(data[o + 4]);
                    final float v2 = Float.intBitsToFloat(data[o + 5]);
                    minU = Math.min(minU, u);
                    minV = Math.min(minV, v2);
                    maxU = Math.max(maxU, u);
                    maxV = Math.max(maxV, v2);
                }
            }
            // A model with no depth along z, or with no readable vertex, keeps the length at -1,
            // size at zero and centre at zero, and the report falls back to the box figures.
            if (maxZ > minZ) {
                modelLength = maxZ - minZ;
                modelSize = new Vec3(maxX - minX, maxY - minY, maxZ - minZ);
                // Centre in item-local space shifted to the origin. Example: x from 0.25 to 0.75
                // gives (0.75 + 0.25) * 0.5 - 0.5 = 0.
                modelCentre = new Vec3(
                        (maxX + minX) * 0.5d - 0.5d,
                        (maxY + minY) * 0.5d - 0.5d,
                        (maxZ + minZ) * 0.5d - 0.5d);
            }
            FireControlCompat.LOGGER.info(
                    "ir-atgm item route: type={} light=FULL_BRIGHT({}) shader-colour=1,1,1,1 model={} quads={} sprites={} vertex-uv={} length={} center={} size={} scale={} one-quad={} texture={}",
                    type,
                    LightTexture.FULL_BRIGHT,
                    modelState,
                    quads.size(),
                    sprites,
                    String.format(Locale.ROOT, "%.3f..%.3f/%.3f..%.3f", minU, maxU, minV, maxV),
                    String.format(Locale.ROOT, "%.2f", modelLength),
                    firecontrolcompat$format(modelCentre),
                    firecontrolcompat$format(modelSize),
                    String.format(Locale.ROOT, "%.2f", scale),
                    ONE_QUAD,
                    texture);
        } catch (Throwable t) {
            // Measurement failure is only logged; rendering continues, and the fields keep their
            // last values.
            FireControlCompat.LOGGER.info("ir-atgm item route: type={} evidence failed: {}", type, String.valueOf(t));
        }
    }

    /**
     * Gets the model the item renderer would choose for this stack, with the entity id as seed.
     * Any exception, or a missing client or item renderer, yields null.
     */
    private BakedModel firecontrolcompat$airframeModel(T entity) {
        try {
            final Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null || minecraft.getItemRenderer() == null) {
                return null;
            }
            return minecraft.getItemRenderer().getModel(airframe, entity.level(), null, entity.getId());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * True iff there is nothing real to draw: no model, the missing model, an empty quad set,
     * a missingno or unnamed sprite, or a model that cannot be read.
     */
    private boolean firecontrolcompat$isEmptyModel(BakedModel model) {
        if (model == null) {
            modelState = "no-loader";
            return true;
        }
        try {
            final Minecraft minecraft = Minecraft.getInstance();
            // Identity comparison with the shared missing model.
            if (minecraft.getModelManager() != null && model == minecraft.getModelManager().getMissingModel()) {
                modelState = "missing";
                return true;
            }
            // Fixed seed so the check is repeatable between frames.
            final RandomSource random = RandomSource.create(42L);
            final List<BakedQuad> quads = new ArrayList<>(model.getQuads(null, null, random));
            for (Direction direction : Direction.values()) {
                quads.addAll(model.getQuads(null, direction, random));
            }
            if (quads.isEmpty()) {
                modelState = "empty";
                return true;
            }
            for (BakedQuad quad : quads) {
                final TextureAtlasSprite sprite = quad.getSprite();
                // Quads without a sprite are neither valid nor invalid; only named sprites decide.
                if (sprite == null) {
                    continue;
                }
                final ResourceLocation name = sprite.contents().name();
                // A single missingno sprite marks the whole model as not drawable, even if other
                // quads are textured.
                if (name == null || "minecraft:missingno".equals(name.toString())) {
                    modelState = "missing-sprite(" + name + ")";
                    return true;
                }
            }
            return false;
        } catch (Throwable ignored) {
            modelState = "unreadable";
            return true; // Unreadable model is not drawable.
        }
    }

    /**
     * Builds the airframe in local space with nose toward +z: a box body, a narrower tail block
     * behind it and four two-sided nose braces, all full-bright and white. Any exception is logged
     * and the frame draws nothing for the missile.
     */
    private void firecontrolcompat$drawPrimitive(PoseStack poseStack, MultiBufferSource buffers) {
        try {
            // Reset the shader colour so a leftover tint does not darken the box.
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            final VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(texture));
            final Matrix4f matrix = poseStack.last().pose();
            final PoseStack.Pose pose = poseStack.last();
            // Full-bright: the missile is drawn as emissive.
            final int light = LightTexture.FULL_BRIGHT;
            // Example: bodyLength 2 and bodyRadius 0.1 give rear -1 and front 1.
            final float half = bodyLength * 0.5f;
            final float radius = bodyRadius;
            final float rear = -half;
            final float front = half;

            // Example: a 64 by 32 skin with a body rectangle of 0,0 to 16,8 gives UVs 0, 0, 0.25,
            // 0.25.
            final float[] body = firecontrolcompat$rect(skin.bodyU(), skin.bodyV(), skin.bodyU2(), skin.bodyV2());
            final float[] fin = firecontrolcompat$rect(skin.finU(), skin.finV(), skin.finU2(), skin.finV2());

            // The six body faces follow, in the order bottom, top, +x side, -x side, rear cap and
            // front cap; each passes its outward normal last.
            firecontrolcompat$quad(consumer, pose, matrix, light, body,
                    -radius, -radius, front,
                    radius, -radius, front,
                    radius, -radius, rear,
                    -radius, -radius, rear,
                    0f, -1f, 0f);
            firecontrolcompat$quad(consumer, pose, matrix, light, body,
                    -radius, radius, rear,
                    radius, radius, rear,
                    radius, radius, front,
                    -radius, radius, front,
                    0f, 1f, 0f);
            firecontrolcompat$quad(consumer, pose, matrix, light, body,
                    radius, -radius, front,
                    radius, -radius, rear,
                    radius, radius, rear,
                    radius, radius, front,
                    1f, 0f, 0f);
            firecontrolcompat$quad(consumer, pose, matrix, light, body,
                    -radius, -radius, rear,
                    -radius, -radius, front,
                    -radius, radius, front,
                    -radius, radius, rear,
                    -1f, 0f, 0f);
            firecontrolcompat$quad(consumer, pose, matrix, light, body,
                    -radius, -radius, rear,
                    -radius, radius, rear,
                    radius, radius, rear,
                    radius, -radius, rear,
                    0f, 0f, -1f);
            firecontrolcompat$quad(consumer, pose, matrix, light, body,
                    -radius, -radius, front,
                    radius, -radius, front,
                    radius, radius, front,
                    -radius, radius, front,
                    0f, 0f, 1f);

            // Tail block half-width is 0.55 of the body radius and it reaches 0.22 body lengths
            // behind the rear. With the example values this gives half-width 0.055 and tailEnd
            // -1.44.
            final float tailHalf = radius * 0.55f;
            final float tailEnd = rear - bodyLength * 0.22f;
            // Five faces only: the side touching the body rear is left out.
            firecontrolcompat$quad(consumer, pose, matrix, light, fin,
                    -tailHalf, -tailHalf, tailEnd,
                    tailHalf, -tailHalf, tailEnd,
                    tailHalf, -tailHalf, rear,
                    -tailHalf, -tailHalf, rear,
                    0f, -1f, 0f);
            firecontrolcompat$quad(consumer, pose, matrix, light, fin,
                    -tailHalf, tailHalf, rear,
                    tailHalf, tailHalf, rear,
                    tailHalf, tailHalf, tailEnd,
                    -tailHalf, tailHalf, tailEnd,
                    0f, 1f, 0f);
            firecontrolcompat$quad(consumer, pose, matrix, light, fin,
                    tailHalf, -tailHalf, tailEnd,
                    tailHalf, -tailHalf, rear,
                    tailHalf, tailHalf, rear,
                    tailHalf, tailHalf, tailEnd,
                    1f, 0f, 0f);
            firecontrolcompat$quad(consumer, pose, matrix, light, fin,
                    -tailHalf, -tailHalf, rear,
                    -tailHalf, -tailHalf, tailEnd,
                    -tailHalf, tailHalf, tailEnd,
                    -tailHalf, tailHalf, rear,
                    -1f, 0f, 0f);
            firecontrolcompat$quad(consumer, pose, matrix, light, fin,
                    -tailHalf, -tailHalf, tailEnd,
                    -tailHalf, tailHalf, tailEnd,
                    tailHalf, tailHalf, tailEnd,
                    tailHalf, -tailHalf, tailEnd,
                    0f, 0f, -1f);

            // Braces reach 2.8 radii from the axis and run from the front back 0.30 body lengths.
            // With the example values that is 0.28 and a braceEnd of 0.4.
            final float noseBrace = radius * 2.8f;
            final float braceEnd = front - bodyLength * 0.30f;
            // Each brace is a flat plate lying on one body face and drawn from both sides through
            // firecontrolcompat$fin.
            firecontrolcompat$fin(consumer, pose, matrix, light, fin,
                    -noseBrace, -radius, front,
                    noseBrace, -radius, front,
                    noseBrace, -radius, braceEnd,
                    -noseBrace, -radius, braceEnd,
                    0f, -1f, 0f);
            firecontrolcompat$fin(consumer, pose, matrix, light, fin,
                    -noseBrace, radius, braceEnd,
                    noseBrace, radius, braceEnd,
                    noseBrace, radius, front,
                    -noseBrace, radius, front,
                    0f, 1f, 0f);
            firecontrolcompat$fin(consumer, pose, matrix, light, fin,
                    radius, -noseBrace, front,
                    radius, -noseBrace, braceEnd,
                    radius, noseBrace, braceEnd,
                    radius, noseBrace, front,
                    1f, 0f, 0f);
            firecontrolcompat$fin(consumer, pose, matrix, light, fin,
                    -radius, -noseBrace, braceEnd,
                    -radius, -noseBrace, front,
                    -radius, noseBrace, front,
                    -radius, noseBrace, braceEnd,
                    -1f, 0f, 0f);
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info(
                    "ir-atgm render: primitive airframe failed type={} reason={}", type, String.valueOf(t));
        }
    }

    /**
     * Converts pixel coordinates to 0..1 UVs as {u1, v1, u2, v2}. The Math.max floor of 1 stops a
     * zero skin size from dividing by zero, and that case yields raw pixel values.
     */
    private float[] firecontrolcompat$rect(int u1, int v1, int u2, int v2) {
        final float width = Math.max(1, skin.width());
        final float height = Math.max(1, skin.height());
        return new float[] {u1 / width, v1 / height, u2 / width, v2 / height};
    }

    /**
     * Maps corners a, b, c, d to UVs (u1,v2), (u2,v2), (u2,v1), (u1,v1), so the rectangle's bottom
     * edge lies along a to b.
     */
    private void firecontrolcompat$quad(
            VertexConsumer consumer, PoseStack.Pose pose, Matrix4f matrix, int light, float[] uv,
            float ax, float ay, float az,
            float bx, float by, float bz,
            float cx, float cy, float cz,
            float dx, float dy, float dz,
            float nx, float ny, float nz) {
        firecontrolcompat$vertex(consumer, pose, matrix, light, ax, ay, az, uv[0], uv[3], nx, ny, nz);
        firecontrolcompat$vertex(consumer, pose, matrix, light, bx, by, bz, uv[2], uv[3], nx, ny, nz);
        firecontrolcompat$vertex(consumer, pose, matrix, light, cx, cy, cz, uv[2], uv[1], nx, ny, nz);
        firecontrolcompat$vertex(consumer, pose, matrix, light, dx, dy, dz, uv[0], uv[1], nx, ny, nz);
    }

    /**
     * Emits the quad, then the same corners in reverse order with the normal negated, so the plate
     * has a lit face on both sides.
     */
    private void firecontrolcompat$fin(
            VertexConsumer consumer, PoseStack.Pose pose, Matrix4f matrix, int light, float[] uv,
            float ax, float ay, float az,
            float bx, float by, float bz,
            float cx, float cy, float cz,
            float dx, float dy, float dz,
            float nx, float ny, float nz) {
        firecontrolcompat$quad(consumer, pose, matrix, light, uv, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, nx, ny, nz);
        // The UVs are also mirrored: d now takes (u1,v2), so the back face shows the rectangle
        // flipped.
        firecontrolcompat$quad(consumer, pose, matrix, light, uv, dx, dy, dz, cx, cy, cz, bx, by, bz, ax, ay, az, -nx, -ny, -nz);
    }

    private void firecontrolcompat$vertex(
            VertexConsumer consumer, PoseStack.Pose pose, Matrix4f matrix, int light,
            float x, float y, float z, float u, float v, float nx, float ny, float nz) {
        // White colour, no overlay and the given light; only position, UV and normal differ
        // between vertices.
        consumer.addVertex(matrix, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * Orient the airframe nose-first. Mounted missiles follow the entity yaw; in flight the
     * tracked movement direction is used, falling back to the entity's interpolated rotation.
     */
    private void firecontrolcompat$orient(T entity, Step step, PoseStack poseStack, float partialTicks) {
        // Tracking runs even while mounted, so the first step after launch is measured from the
        // last rail position.
        firecontrolcompat$track(entity, step);
        if (entity.firecontrolcompat$isMounted()) {
            // On the rail only the yaw is applied.
            step.mode = "rail";
            // Only the entity yaw, turned by 180 degrees; pitch is ignored while mounted.
            poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot() + 180f));
            return;
        }
        final Vec3 step3d = step.direction;
        if (step3d == null) {
            // No movement seen yet: use the entity's interpolated yaw and pitch.
            final float yaw = Mth.lerp(partialTicks, entity.yRotO, entity.getYRot());
            final float pitch = Mth.lerp(partialTicks, entity.xRotO, entity.getXRot());
            step.mode = "entity";
            poseStack.mulPose(Axis.YP.rotationDegrees(180f - yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
            return;
        }
        // Yaw and pitch are rebuilt from the unit direction. Example: direction (1,0,0) gives yaw
        // atan2(-1, 0) = -90, pitch 0, and a Y turn of 270 degrees. Direction (0,1,0) gives
        // horizontal 0 and pitch -90, so the X turn is +90 and the nose points up.
        final double horizontal = Math.sqrt(step3d.x * step3d.x + step3d.z * step3d.z);
        final float yaw = (float) (Mth.atan2(-step3d.x, step3d.z) * (180f / Math.PI));
        final float pitch = (float) (-Mth.atan2(step3d.y, horizontal) * (180f / Math.PI));
        // item-step means the direction came from a measured tick-to-tick move; item-motion means
        // it came from velocity.
        step.mode = step.fromStep ? "item-step" : "item-motion";
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
    }

    /**
     * Sample the entity's position once per logic tick. A newer tick refreshes
     * the direction; until a real step is seen the velocity is used instead.
     */
    private void firecontrolcompat$track(T entity, Step step) {
        final Vec3 position = entity.position();
        final int tickCount = entity.tickCount;
        // Render runs several times per tick, but the position is sampled only when tickCount
        // changes, so the step spans whole ticks.
        if (step.tick != tickCount) {
            // The first sample only records a position; a delta needs two samples.
            if (step.tick != Integer.MIN_VALUE) {
                final Vec3 delta = position.subtract(step.position);
                // Moves under about 0.001 blocks keep the previous direction, so a stalled missile
                // does not snap to a new orientation.
                if (delta.lengthSqr() > 1.0e-6) {
                    step.direction = delta.normalize();
                    step.fromStep = true;
                }
            }
            step.tick = tickCount;
            step.position = position;
        }
        // Once a real step has been measured, velocity never overrides it; until then each frame
        // takes the current nonzero velocity.
        if (!step.fromStep) {
            final Vec3 velocity = entity.getDeltaMovement();
            if (velocity != null && velocity.lengthSqr() > 1.0e-6) {
                step.direction = velocity.normalize();
                step.fromStep = false;
            }
        }
    }

    /** Per-entity direction tracking and log throttling state. */
    private static final class Step {

        /**
         * Sentinel meaning no position sampled yet.
         */
        private int tick = Integer.MIN_VALUE;
        private Vec3 position = Vec3.ZERO;
        private Vec3 direction;
        private boolean fromStep;
        /**
         * Far negative, so the first report for a new entity always passes both throttles.
         */
        private int logged = -1_000_000;
        private String mode = "-";
        private String draw = "-";
    }

    /**
     * Weak keys let an entry drop once the entity is no longer referenced elsewhere, so tracking
     * state does not outlive missiles.
     */
    private static final Map<BeamRidingMissileEntity, Step> STEPS =
            new WeakHashMap<>();

    /**
     * Per-type draw counts for the current game tick, snapshotted on the first render
     * of the next tick and reported as "draws".
     */
    private static final Map<String, Integer> DRAWS = new ConcurrentHashMap<>();
    /**
     * Game time of the counting window now open in DRAWS; MIN_VALUE means nothing has been counted
     * yet, so the first change records no snapshot.
     */
    private static long frameTick = Long.MIN_VALUE;
    /**
     * Counts of the last finished tick, read by the report as "draws".
     */
    private static final Map<String, Integer> LAST_DRAWS = new ConcurrentHashMap<>();

    /**
     * Game time of the last suppressed-entity record, shared by all renderers; 0 means none yet.
     */
    private static long lastSuppressedLog;

    /**
     * Counts every render call of a type within one game tick across all frames and entities.
     * Example: three draws of type A in tick 100 leave DRAWS {A:3}. The first draw in tick 101
     * copies {A:3} into LAST_DRAWS, clears DRAWS, and counts 1.
     */
    private void firecontrolcompat$countDraw() {
        long now = 0L;
        try {
            now = Minecraft.getInstance().level == null ? 0L : Minecraft.getInstance().level.getGameTime();
        } catch (Throwable ignored) {
        }
        // The first draw of a new game tick snapshots every type's count from the previous
        // tick, then clears the counts for every type. With no level, now is 0 and all draws
        // accumulate under tick 0.
        if (now != frameTick) {
            if (frameTick != Long.MIN_VALUE) {
                // Cleared before copying, so a type not drawn in the last tick reports 0 rather
                // than an old count.
                LAST_DRAWS.clear();
                LAST_DRAWS.putAll(DRAWS);
                DRAWS.clear();
            }
            frameTick = now;
        }
        DRAWS.merge(type, 1, Integer::sum);
    }

    private void firecontrolcompat$reportSuppressed(T entity) {
        try {
            final long now = Minecraft.getInstance().level == null ? 0L
                    : Minecraft.getInstance().level.getGameTime();
            // At most one record per 20 game ticks: last 100 and now 110 skips, now 120 logs.
            // While no level exists, now stays 0 and every call logs.
            if (lastSuppressedLog != 0L && now - lastSuppressedLog < 20L) {
                return;
            }
            lastSuppressedLog = now;
            final boolean proxy = MissileVisualSupport.isRemoteVisual(entity);
            FireControlCompat.LOGGER.info(
                    "ir-atgm render: type={} mode=suppressed reason=pack-draws-this-uuid proxy={} dist={} renderer=JavaItemMissileRenderer",
                    type,
                    proxy,
                    String.format(Locale.ROOT, "%.1f", firecontrolcompat$distance(entity)));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Straight-line distance from the main camera to the entity, or -1 when there is no camera or
     * the lookup throws.
     */
    private double firecontrolcompat$distance(T entity) {
        try {
            if (Minecraft.getInstance().gameRenderer == null
                    || Minecraft.getInstance().gameRenderer.getMainCamera() == null) {
                return -1d;
            }
            return Math.sqrt(Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().distanceToSqr(entity.position()));
        } catch (Throwable ignored) {
            return -1d;
        }
    }

    private void firecontrolcompat$report(T entity, Step step, boolean drewItem) {
        final int tickCount = entity.tickCount;
        // Per entity, at most one record every 20 entity ticks. An entity at tickCount 0 always
        // passes, as does one never logged.
        if (step.logged >= 0 && tickCount - step.logged < 20 && tickCount != 0) {
            return;
        }
        // Also throttle across entities, so many missiles do not flood the log.
        long now;
        try {
            now = Minecraft.getInstance().level == null ? 0L : Minecraft.getInstance().level.getGameTime();
        } catch (Throwable ignored) {
            now = 0L;
        }
        // A second, global 20-game-tick gate. An entity never logged before (logged < 0) passes
        // it, so each new missile gets at least one record.
        if (lastLog != 0L && now - lastLog < 20L && step.logged >= 0) {
            return;
        }
        step.logged = tickCount;
        lastLog = now;
        // Baked model length when measured, otherwise the primitive body length, times the scale.
        final float worldLength = modelLength > 0f ? modelLength * scale : bodyLength * scale;
        FireControlCompat.LOGGER.info(
                "[firecontrolcompat] ir-atgm render: type={} mode={} uv={} tex={} light=full shader-colour=white item-route={} scale={} length={} center={} size={} dist={} draws={} src={} renderer={} model={} proxy={}",
                type,
                drewItem ? "item" : "primitive",
                drewItem ? "atlas" : "box",
                texture,
                ITEM_MODEL_ROUTE ? "on" : "off",
                String.format(java.util.Locale.ROOT, "%.2f", scale),
                String.format(java.util.Locale.ROOT, "%.2f", worldLength),
                firecontrolcompat$format(drewItem ? modelCentre : Vec3.ZERO),
                firecontrolcompat$format(drewItem && modelSize.lengthSqr() > 0d
                        ? modelSize
                        : new Vec3(bodyRadius * 2d, bodyRadius * 2d, bodyLength)),
                String.format(java.util.Locale.ROOT, "%.1f", firecontrolcompat$distance(entity)),
                LAST_DRAWS.getOrDefault(type, 0),
                step.mode,
                "JavaItemMissileRenderer",
                drewItem ? modelState : "primitive",
                MissileVisualSupport.isRemoteVisual(entity));
    }

    /**
     * Game time of the last render record, shared by every renderer and entity.
     */
    private static long lastLog;

    @Override
    public boolean shouldRender(T entity, Frustum frustum, double x, double y, double z) {
        // Missiles fly beyond their spawn box, so frustum culling is skipped.
        return true;
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        // Returns the primitive texture even when the item route drew from the atlas.
        return texture;
    }
}
