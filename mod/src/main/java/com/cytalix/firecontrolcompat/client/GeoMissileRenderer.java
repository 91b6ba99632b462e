/*
 * Renders beam-riding missile entities with GeckoLib, falling back to a twelve-edge wireframe box
 * when no baked model can be found. Each frame, render() first asks MissileVisualSupport whether
 * to skip drawing, spawns the long-range trail and lets it swap the buffer source. It then draws
 * the model or the box and writes a throttled diagnostic log line. applyRotations orients mounted
 * missiles by yaw only, remote-rendered ones by a quaternion from MianbaoBallisticMissileCompat,
 * and all others by interpolated yaw and pitch. nosePlusZ tells which local axis the model nose
 * faces; renderScale affects only mounted missiles and the logged scale.
 */
package com.cytalix.firecontrolcompat.client;

import com.hooya.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** GeckoLib missile renderer with a wireframe fallback if baked geometry is unavailable. */
public abstract class GeoMissileRenderer<T extends BeamRidingMissileEntity> extends GeoEntityRenderer<T> {
    /**
     * True when the model nose points along +Z; it decides which end of the wireframe is the nose
     * and which rotation offsets apply.
     */
    private final boolean nosePlusZ;
    /**
     * Uniform scale applied only on the mounted path of applyRotations, and also multiplied into
     * the logged scale.
     */
    protected final float renderScale;

    protected GeoMissileRenderer(final EntityRendererProvider.Context context,
                                 final GeoModel<T> model) {
        // Defaults to a nose along -Z and a scale of 1.
        this(context, model, false);
    }

    protected GeoMissileRenderer(final EntityRendererProvider.Context context,
                                 final GeoModel<T> model,
                                 final boolean nosePlusZ) {
        this(context, model, nosePlusZ, 1.0F);
    }

    protected GeoMissileRenderer(final EntityRendererProvider.Context context,
                                 final GeoModel<T> model,
                                 final boolean nosePlusZ,
                                 final float renderScale) {
        super(context, model);
        this.nosePlusZ = nosePlusZ;
        this.renderScale = renderScale;
    }

    @Override
    public void render(final T entity,
                       final float entityYaw,
                       final float partialTick,
                       final PoseStack poseStack,
                       final MultiBufferSource bufferSource,
                       final int packedLight) {
        // MissileVisualSupport 决定是否压制原生渲染，并可替换缓冲源
        if (MissileVisualSupport.shouldSuppressNative(entity)) return;
        // The trail is spawned before the model is drawn, and only when native rendering was not
        // suppressed.
        MissileVisualSupport.spawnLongRangeTrail(entity);
        // Passes this entity's texture; all later drawing, including super.render and the
        // wireframe, goes to the returned buffer rather than the original bufferSource.
        MultiBufferSource buffer = MissileVisualSupport.bufferFor(entity, bufferSource, getTextureLocation(entity));

        // Checked every frame, so a model that bakes later switches from the box to the real model
        // without any reload here.
        boolean hasGeometry = hasGeometry(entity);
        if (hasGeometry) {
            super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
        } else {
            drawWireframe(poseStack, buffer);
        }
        report(entity, hasGeometry);
    }

    /**
     * True only if the model resource resolves and GeckoLib returns a baked model for it; an
     * exception is logged at info and treated as missing geometry, so the wireframe is drawn.
     */
    private boolean hasGeometry(final T entity) {
        try {
            GeoModel<T> model = getGeoModel();
            ResourceLocation modelResource = model.getModelResource(entity);
            return modelResource != null && model.getBakedModel(modelResource) != null;
        } catch (Throwable t) {
            FireControlCompat.LOGGER.info("ir-atgm render: geometry probe failed type={} reason={}",
                    typeName(entity), String.valueOf(t));
            return false;
        }
    }

    private void drawWireframe(final PoseStack poseStack, final MultiBufferSource bufferSource) {
        try {
            // Line render type, so each pair of addVertex calls forms one segment.
            VertexConsumer lines = bufferSource.getBuffer(RenderType.lines());
            Matrix4f pose = poseStack.last().pose();
            // Nose and tail sit 1.25 units on either side of the origin along Z; with
            // nosePlusZ=false the nose is at z=-1.25 and the tail at +1.25.
            float z = nosePlusZ ? 1.25F : -1.25F;
            float tailZ = nosePlusZ ? -1.25F : 1.25F;
            // Half-width of the square cross-section, so the box is 0.32 wide and 2.5 long.
            float r = 0.16F;
            // Four edges of the tail square, four of the nose square, then four lengthwise edges
            // joining matching corners: 12 segments and 24 vertices.
            float[][] segments = {
                    {-r, -r, tailZ, r, -r, tailZ},
                    {r, -r, tailZ, r, r, tailZ},
                    {r, r, tailZ, -r, r, tailZ},
                    {-r, r, tailZ, -r, -r, tailZ},
                    {-r, -r, z, r, -r, z},
                    {r, -r, z, r, r, z},
                    {r, r, z, -r, r, z},
                    {-r, r, z, -r, -r, z},
                    {-r, -r, tailZ, -r, -r, z},
                    {r, -r, tailZ, r, -r, z},
                    {r, r, tailZ, r, r, z},
                    {-r, r, tailZ, -r, r, z}
            };
            for (float[] s : segments) {
                // Every vertex uses the same amber colour with alpha 220; the fixed +Z normal is
                // passed with the current pose entry.
                lines.addVertex(pose, s[0], s[1], s[2])
                        .setColor(255, 196, 90, 220)
                        .setNormal(poseStack.last(), 0.0F, 0.0F, 1.0F);
                lines.addVertex(pose, s[3], s[4], s[5])
                        .setColor(255, 196, 90, 220)
                        .setNormal(poseStack.last(), 0.0F, 0.0F, 1.0F);
            }
        } catch (Throwable t) {
            // never propagate out of render()
            FireControlCompat.LOGGER.info("ir-atgm render: wireframe fallback failed: {}", String.valueOf(t));
        }
    }

    /**
     * Draw counts per entity type path since the last log line, cleared each time a line is
     * written.
     */
    private static final Map<String, Integer> DRAWS_PER_TYPE = new ConcurrentHashMap<>();
    /**
     * Game time of the last log line; 0 reads as no line yet, which lets the first call through.
     */
    private static long lastDrawLog = 0L;

    private void report(final T entity, final boolean hasGeometry) {
        String typeName = typeName(entity);
        // Counted before the throttle check, so draws between log lines add up.
        DRAWS_PER_TYPE.merge(typeName, 1, Integer::sum);

        double dist = -1.0D;
        long now;
        try {
            Minecraft mc = Minecraft.getInstance();
            // With no level loaded, now is 0; storing that 0 as lastDrawLog also reads as no
            // previous line, so the next call logs again.
            now = mc.level == null ? 0L : mc.level.getGameTime();
            if (mc.gameRenderer != null && mc.gameRenderer.getMainCamera() != null) {
                dist = Math.sqrt(mc.gameRenderer.getMainCamera().getPosition().distanceToSqr(entity.position()));
            }
        } catch (Throwable t) {
            now = 0L;
        }
        // Example: with the last line at game time 1000, a draw at 1015 returns here and one at
        // 1020 logs; 20 ticks is one second at the normal tick rate.
        if (lastDrawLog != 0L && now - lastDrawLog < 20L) return; // 1/s
        lastDrawLog = now;
        // Only the current type's count is reported, then all counts are cleared, so other types'
        // draws since the last line do not appear in any log line.
        int draws = DRAWS_PER_TYPE.getOrDefault(typeName, 0);
        DRAWS_PER_TYPE.clear();

        ResourceLocation modelResource = null;
        try {
            modelResource = getGeoModel().getModelResource(entity);
        } catch (Throwable ignored) {
        }
        String geoState = modelResource == null ? "-" : modelResource.toString();
        String cacheState = "-";
        String reason = "-";
        // 仅在几何缺失时诊断：区分缓存无条目与条目存在但烘焙结果为 null
        if (!hasGeometry) {
            try {
                // Records whether GeckoLib's baked-model cache holds an entry for the key at all.
                cacheState = String.valueOf(GeckoLibCache.getBakedModels().containsKey(modelResource));
            } catch (Throwable t) {
                cacheState = "unreadable:" + t.getClass().getSimpleName();
            }
            try {
                BakedGeoModel baked = getGeoModel().getBakedModel(modelResource);
                // baked-now means this second lookup returned a model although hasGeometry was
                // false earlier in the same frame.
                reason = baked == null ? "getBakedModel=null" : "baked-now";
            } catch (Throwable t) {
                reason = "threw:" + t.getClass().getSimpleName() + ":" + t.getMessage();
            }
        }
        FireControlCompat.LOGGER.info(
                "ir-atgm render: type={} mode={} channel={} dist={} draws={} baked={} geo={} cache={} reason={} renderer={} scale={}",
                typeName,
                MissileVisualSupport.isRemoteVisual(entity) ? "proxy" : "entity",
                CompatBvr.available() ? "pack" : "own",
                dist < 0.0D ? "-" : String.format(Locale.ROOT, "%.1f", dist),
                draws,
                hasGeometry,
                geoState,
                cacheState,
                reason,
                getClass().getSimpleName(),
                String.format(Locale.ROOT, "%.2f", scaleWidth * renderScale));
    }

    /**
     * Registry path only, without namespace; "-" when the type has no key or the lookup throws.
     */
    private static String typeName(final BeamRidingMissileEntity entity) {
        try {
            ResourceLocation key = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            return key == null ? "-" : key.getPath();
        } catch (Throwable t) {
            return "-";
        }
    }

    @Override
    public boolean shouldRender(final T entity,
                                final Frustum frustum,
                                final double camX, final double camY, final double camZ) {
        // Always true, so render runs without the frustum and distance checks of the base method;
        // suppression, trails and logging therefore run for every missile the dispatcher hands
        // over.
        return true;
    }

    @Override
    protected void applyRotations(final T entity,
                                  final PoseStack poseStack,
                                  final float ageInTicks,
                                  final float rotationYaw,
                                  final float partialTick,
                                  final float nativeScale) {
        // Mounted missiles skip both the remote pose and pitch.
        if (((Object) entity) instanceof BeamRidingMissileEntity missile && missile.firecontrolcompat$isMounted()) {
            // 挂载状态优先：仅按实体偏航朝向，并应用渲染缩放
            poseStack.mulPose(Axis.YP.rotationDegrees(-entity.getYRot() + 180.0F));
            // Models with the nose along -Z get a further 180° turn, so both model layouts face
            // the same way when mounted.
            if (!nosePlusZ) poseStack.mulPose(Axis.YP.rotationDegrees(180.0F));
            // Scale is applied only here, after rotation, so unmounted missiles never get
            // renderScale.
            if (renderScale != 1.0F) poseStack.scale(renderScale, renderScale, renderScale);
            return;
        }
        // Non-null only when the compat class supplies a pose for this entity; the entity's own
        // yaw and pitch are then not used.
        Quaternionf remoteRotation = MianbaoBallisticMissileCompat.remoteRenderRotation(entity);
        if (remoteRotation != null) {
            // 远端姿态直接采用，再绕 X 轴转 90° 对齐模型朝向
            poseStack.mulPose(remoteRotation);
            poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
            return;
        }
        // Interpolates between last tick's and the current rotation; yRotO 10, yRot 20 and
        // partialTick 0.5 give a yaw of 15.
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        // Models with the nose along +Z turn by -yaw and then pitch; -Z models add 180° and negate
        // the pitch, because the half turn about Y reverses the pitch direction.
        if (nosePlusZ) {
            poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        } else {
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
        }
    }
}
