/*
 * Renders medium-cannon projectiles by drawing their round item instead of a dedicated model. The
 * item comes from a chain of fallbacks: the entity's own stack, then a per-entity-id cache of the
 * last non-empty stack, then a per-class default round. The item's +Y axis is turned to the flight
 * direction, which is taken from the orientation, then the velocity, then straight down. The item
 * is then drawn at full brightness. Tracer projectiles also get a camera-facing glow quad and skip
 * frustum culling.
 */
package com.cytalix.firecontrolcompat.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.CbcModernWarfareCompat;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.AtgmMediumcannonProjectile;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.entity.SensorFuzedMediumcannonProjectile;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item.AtgmMediumcannonRoundItem;
import com.cytalix.firecontrolcompat.compat.cbcmodernwarfare.item.SfmMediumcannonRoundItem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

import rbasamoyai.createbigcannons.CreateBigCannons;

import riftyboi.cbcmodernwarfare.munitions.medium_cannon.AbstractMediumcannonProjectile;

/**
 * 中口径炮弹渲染器——渲染弹丸对应的 {@code atgm_mediumcannon_round} /
 * {@code sfm_mediumcannon_round} 物品本身。
 * <p>
 * 通过四元数把物品旋转到弹丸朝向（无朝向时取速度矢量，再无则朝下）；Tracer 模式下
 * 额外叠加 4 帧轮换的曳光贴图。
 * </p>
 * @param <T> 渲染的中口径弹丸实体类型
 */
public class AtgmMediumcannonProjectileRenderer<T extends AbstractMediumcannonProjectile> extends EntityRenderer<T> {

    /**
     * Model-centre offsets are in model units and are divided by UNITS_PER_BLOCK when translating,
     * so 8.1 becomes 0.50625 blocks.
     */
    private static final float MODEL_CENTER_X = 8.1F;
    private static final float MODEL_CENTER_Y = 21.3F;
    private static final float MODEL_CENTER_Z = 8.05F;
    private static final float UNITS_PER_BLOCK = 16.0F;

    /**
     * The %d is filled with the animation frame 0 to 3 chosen in renderTracer.
     */
    private static final String TRACER_TEXTURE = "textures/entity/tracer_glow%d.png";

    public AtgmMediumcannonProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);

    }

    /**
     * 按实体 id 缓存最近一次拿到的非空 ItemStack（超过 256 条时整体清空），
     * 在实体 item 字段为空时仍能拿到正确的 atgm/sfm 物品。
     */
    private static final Map<Integer, ItemStack> LAST_ITEM = new HashMap<>();
    /**
     * 类型兜底：按弹丸 Class 缓存对应弹药物品的默认实例。
     */
    private static final Map<Class<?>, ItemStack> TYPE_ITEM = new HashMap<>();

    /**
     * Falls back from the live stack to the id cache and then to the class default, so the right
     * round is still drawn when the entity's item field is empty.
     */
    private ItemStack compat$roundOf(T projectile) {
        ItemStack stack = projectile.getItem();
        if (stack != null && !stack.isEmpty()) {
            // A copy is cached, so later changes to the entity's stack do not alter the remembered
            // one.
            LAST_ITEM.put(projectile.getId(), stack.copy());
            // Clearing the whole map above 256 entries bounds memory. It also drops the entry just
            // added, so projectiles fall back to the class default until their stack is seen
            // again.
            if (LAST_ITEM.size() > 256) LAST_ITEM.clear();
            return stack;
        }
        stack = LAST_ITEM.get(projectile.getId());
        if (stack != null) return stack;
        // The result is cached per class, including ItemStack.EMPTY for unknown classes, which
        // then never render. The sensor-fuzed check runs first, so a class matching both gets the
        // SFM round.
        return TYPE_ITEM.computeIfAbsent(projectile.getClass(), c -> {
            if (projectile instanceof SensorFuzedMediumcannonProjectile) {
                return ((SfmMediumcannonRoundItem) CbcModernWarfareCompat.SFM_MEDIUMCANNON_ROUND.get()).getDefaultInstance();
            }
            if (projectile instanceof AtgmMediumcannonProjectile) {
                return ((AtgmMediumcannonRoundItem) CbcModernWarfareCompat.ATGM_MEDIUMCANNON_ROUND.get()).getDefaultInstance();
            }
            return ItemStack.EMPTY;
        });
    }

    /**
     * 每帧渲染入口：用四元数把物品的 +Y 轴旋转到弹丸朝向，再平移到模型中心后渲染。
     */
    @Override
    public void render(T pProjectile, float pEntityYaw, float pPartialTick, PoseStack pPoseStack,
                       MultiBufferSource pBuffer, int pPackedLight) {

        ItemStack round = compat$roundOf(pProjectile);
        // An empty round ends the frame here, skipping the tracer and super.render too.
        if (round.isEmpty()) return;

        Vec3 fwd = pProjectile.getOrientation();
        // The threshold is on squared length, so vectors shorter than about 0.001 count as no
        // direction.
        if (fwd == null || fwd.lengthSqr() < 1.0e-6) {
            fwd = pProjectile.getDeltaMovement();
        }
        if (fwd.lengthSqr() < 1.0e-6) {
            fwd = new Vec3(0, -1, 0);
        }
        Vec3 axis = fwd.normalize();

        pPoseStack.pushPose();
        // rotationTo builds the shortest rotation from +Y onto the axis. For an axis of (1,0,0)
        // this is 90 degrees about -Z.
        pPoseStack.mulPose(new Quaternionf().rotationTo(0.0F, 1.0F, 0.0F,
                (float) axis.x, (float) axis.y, (float) axis.z));
        // Shift the model centre onto the entity position.
        pPoseStack.translate(-MODEL_CENTER_X / UNITS_PER_BLOCK, -MODEL_CENTER_Y / UNITS_PER_BLOCK, -MODEL_CENTER_Z / UNITS_PER_BLOCK);

        // FULL_BRIGHT replaces packedLight, so the round looks the same in dark areas.
        Minecraft.getInstance().getItemRenderer().renderStatic(round, ItemDisplayContext.NONE,
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, pPoseStack, pBuffer, pProjectile.level(), 0);

        pPoseStack.popPose();

        // Runs after popPose, so the glow quad sits at the entity origin without the flight
        // rotation.
        if (pProjectile.isTracer()) {
            this.renderTracer(pProjectile, pPoseStack, pBuffer);
        }


        super.render(pProjectile, pEntityYaw, pPartialTick, pPoseStack, pBuffer, pPackedLight);
    }

    /**
     * 在弹丸位置绘制一张朝向相机的曳光贴图，4 帧按游戏时间轮换。
     *
     * @param projectile   当前渲染的弹丸
     * @param poseStack   姿态矩阵栈
     * @param bufferSource 顶点缓冲源
     */
    private void renderTracer(T projectile, PoseStack poseStack, MultiBufferSource bufferSource) {
        // Adding the entity id puts projectiles fired together out of phase. With id 7 at game
        // time 1001, 1008 % 4 gives frame 0.
        int frame = (int) ((projectile.getId() + projectile.level().getGameTime()) % 4L);
        VertexConsumer vertexconsumer = bufferSource.getBuffer(
                RenderType.entityCutoutNoCull(CreateBigCannons.resource(String.format(TRACER_TEXTURE, frame)))
        );
        poseStack.pushPose();
        // Rotating by the camera orientation turns the flat quad to face the viewer.
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
        Matrix4f matrix4f = poseStack.last().pose();
        // The four corners span a one-block square centred on the entity, with V flipped so the
        // texture's top sits at +Y.
        vertex(vertexconsumer, matrix4f, -0.5F, -0.5F, 0, 1);
        vertex(vertexconsumer, matrix4f, -0.5F, 0.5F, 0, 0);
        vertex(vertexconsumer, matrix4f, 0.5F, 0.5F, 1, 0);
        vertex(vertexconsumer, matrix4f, 0.5F, -0.5F, 1, 1);
        poseStack.popPose();
    }

    /**
     * 向顶点缓冲写入单个顶点，使用全亮度、白色（无染色）。
     *
     * @param vertexConsumer 顶点缓冲
     * @param matrix4f      姿态变换矩阵
     * @param pX            顶点 X 坐标（相对于公告牌中心）
     * @param pY            顶点 Y 坐标（相对于公告牌中心）
     * @param texU          U 纹理坐标
     * @param texV          V 纹理坐标
     */
    private static void vertex(VertexConsumer vertexConsumer, Matrix4f matrix4f, float pX, float pY, int texU, int texV) {
        // A fixed up normal and full light give the glow quad no shading.
        vertexConsumer.addVertex(matrix4f, pX, pY, 0.0F)
        .setColor(255, 255, 255, 255)
        .setUv(texU, texV)
        .setOverlay(OverlayTexture.NO_OVERLAY)
        .setLight(LightTexture.FULL_BRIGHT)
        .setNormal(0.0F, 1.0F, 0.0F);
    }

    /**
     * 判断是否应渲染当前弹丸；曳光弹始终渲染，不做视锥裁剪。
     */
    @Override
    public boolean shouldRender(T pProjectile, Frustum pCamera, double pCamX, double pCamY, double pCamZ) {
        // A tracer returns true before the frustum test, so its glow stays drawn even when the
        // entity box is off screen.
        return pProjectile.isTracer() || super.shouldRender(pProjectile, pCamera, pCamX, pCamY, pCamZ);
    }

    /**
     * 物品渲染器自行处理纹理，这里不提供纹理。
     */
    @Override
    public ResourceLocation getTextureLocation(T pEntity) {
        return null;
    }
}
