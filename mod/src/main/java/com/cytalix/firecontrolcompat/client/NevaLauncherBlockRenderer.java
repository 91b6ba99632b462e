/*
 * Draws the neva_launcher block entity with GeckoLib, wrapping the base render in a fixed
 * rotate-scale-translate transform. Facing is pinned to NORTH, the cull box is enlarged upward and
 * off-screen rendering is enabled. A static flag logs the first render once, shared across all
 * instances.
 */
package com.cytalix.firecontrolcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.cytalix.firecontrolcompat.FireControlCompat;
import com.cytalix.firecontrolcompat.NevaLauncherBlockEntity;
import com.cytalix.firecontrolcompat.client.model.NevaLauncherGeoModel;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * neva_launcher 方块实体的 GeoBlockRenderer。
 *
 * <p>覆盖了几个默认行为：
 * <ul>
 *   <li>{@link #rotateBlock(Direction, PoseStack)}：不按朝向旋转，
 *       永远保持模型原始朝向。</li>
 *   <li>{@link #getRenderBoundingBox(NevaLauncherBlockEntity)}：方块外扩 0.5 格，
 *       再向上延伸 4.2 格，容纳超出单个方块的模型。</li>
 *   <li>{@link #shouldRenderOffScreen(NevaLauncherBlockEntity)}：返回 true，
 *       方块在屏幕外时也渲染。</li>
 * </ul>
 */
public class NevaLauncherBlockRenderer extends GeoBlockRenderer<NevaLauncherBlockEntity> {

    // 首次渲染时打一次 INFO 日志
    private static boolean loggedFirstRender = false;

    public NevaLauncherBlockRenderer() {
        super(new NevaLauncherGeoModel());
    }

    /**
     * 供 {@code Context -> Renderer} 形式的注册使用；
     * 不需要 ctx，直接转发到无参构造。
     */
    public NevaLauncherBlockRenderer(BlockEntityRendererProvider.Context ctx) {
        // The context is unused, and every instance builds its own NevaLauncherGeoModel.
        this();
    }

    @Override
    public void render(
        NevaLauncherBlockEntity animatable,
        float partialTick,
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int packedLight,
        int packedOverlay) {
        // The flag is static, so only the first render by any instance writes the log line.
        if (!loggedFirstRender) {
            loggedFirstRender = true;
            FireControlCompat.LOGGER.info(
                "[firecontrolcompat] Neva launcher block renderer invoked at {}",
                animatable.getBlockPos());
        }

            // This is paired with popPose below so these transforms do not leak into later
            // renders.
            poseStack.pushPose();

            // 绕 X 轴转 90°，放大 2.8 倍，再平移到方块内的摆放位置
            poseStack.mulPose(Axis.XP.rotationDegrees(90f));

            final float SCALE = 1.4f * 2f;
            poseStack.scale(SCALE, SCALE, SCALE);
            // Pushed after the rotation and scale, this offset reaches vertices first and is
            // scaled: (-0.20, 0, -1.74) × 2.8 = (-0.56, 0, -4.872). The 90° X rotation then maps
            // this to (-0.56, 4.872, 0) relative to the entry pose.
            poseStack.translate(-0.20f, 0f, -1.74f);

            super.render(animatable, partialTick, poseStack, bufferSource,
                packedLight, packedOverlay);
            poseStack.popPose();
    }

    /**
     * 不做方块朝向旋转，保持模型原始朝向。
     */
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        // 无额外旋转
    }

    /**
     * 固定返回 NORTH，不读取方块状态。
     */
    @Override
    protected Direction getFacing(NevaLauncherBlockEntity blockEntity) {
        // The value is constant, so the facing never depends on the block state.
        return Direction.NORTH;
    }

    @Override
    public AABB getRenderBoundingBox(NevaLauncherBlockEntity blockEntity) {
        // 方块自身外扩 0.5 格，并向上延伸 4.2 格；只影响裁剪，不影响模型位置
        BlockPos pos = blockEntity.getBlockPos();
        // For a block at y = 64, the box spans y 63.5 to 69.7, and x and z widen by 0.5 on each
        // side of the block.
        return new AABB(pos)
            .inflate(0.5)
            .expandTowards(0.0, 4.2, 0.0);
    }

    @Override
    public boolean shouldRenderOffScreen(NevaLauncherBlockEntity blockEntity) {
        return true;
    }

    /**
     * This returns a fixed 256 for every launcher.
     */
    public int getViewDistance() {
        // 渲染距离 256 格
        return 256;
    }
}
