/*
 * Base Geo renderer for beam-riding missiles that lets MissileVisualSupport hide the native model
 * and adds its long-range trail, then orients the model either from a rotation supplied by
 * MianbaoBallisticMissileCompat or from the entity's own interpolated yaw and pitch. Subclasses
 * choose the axis convention through nosePlusZ.
 */
package com.cytalix.firecontrolcompat.client;

import com.hooya.stabilizedturret.content.controller.MianbaoBallisticMissileCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.cytalix.firecontrolcompat.entity.BeamRidingMissileEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import org.joml.Quaternionf;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public abstract class GeoMissileRenderer<T extends BeamRidingMissileEntity> extends GeoEntityRenderer<T> {
    /**
     * Selects the rotation order for models whose nose points along +Z; the two-argument
     * constructor leaves it false.
     */
    private final boolean nosePlusZ;

    protected GeoMissileRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        this(context, model, false);
    }

    protected GeoMissileRenderer(EntityRendererProvider.Context context, GeoModel<T> model, boolean nosePlusZ) {
        super(context, model);
        this.nosePlusZ = nosePlusZ;
    }

    @Override
    public void render(T entity, float entityYaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // When suppressed, neither the trail nor the model is drawn this frame.
        if (MissileVisualSupport.shouldSuppressNative(entity)) {
            return;
        }
        MissileVisualSupport.spawnLongRangeTrail(entity);
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    @Override
    protected void applyRotations(T entity, PoseStack poseStack, float ageInTicks, float rotationYaw,
                                  float partialTick, float scale) {
        // A non-null remote rotation takes precedence and skips the yaw and pitch below entirely.
        Quaternionf remote = MianbaoBallisticMissileCompat.remoteRenderRotation(entity);
        if (remote != null) {
            poseStack.mulPose(remote);
            // After the remote rotation, turn the model a quarter turn about X.
            poseStack.mulPose(Axis.XP.rotationDegrees(90.0F));
            return;
        }

        // Interpolated between the last and current tick: yRotO 10, yaw 20 and partialTick 0.5
        // give 15.
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        if (nosePlusZ) {
            // Models with the nose on +Z: apply yaw first, then pitch about the model's X axis.
            poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        } else {
            // Default models get yaw mirrored by 180 degrees and pitch negated, the opposite signs
            // of the +Z branch.
            poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - yaw));
            poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
        }
    }
}
