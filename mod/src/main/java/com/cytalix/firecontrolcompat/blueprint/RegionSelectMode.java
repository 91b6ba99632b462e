/*
 * Lets the client player pick a block region by left-clicking two blocks while a toggled mode is
 * on, and draws the chosen box in the world. toggle flips the mode from a command. The
 * mouse-button and attack-key handlers both send clicks into click, which stores corner A and then
 * corner B through RegionSelection, and turns the mode off after B. The block left-click handler
 * cancels the normal block hit while the mode is on. onRender reads RegionSelection.commandBox
 * each frame and draws its twelve edges as lines.
 */
package com.cytalix.firecontrolcompat.blueprint;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "firecontrolcompat", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.GAME)
public final class RegionSelectMode {

    /**
     * Written by toggle and by click after the second corner, and read by the click and
     * block-interaction handlers; volatile keeps the latest value visible to all of them.
     */
    private static volatile boolean enabled = false;

    /**
     * Packed 0xRRGGBB colour of the outline, split into channels in box.
     */
    private static final int BOX_COLOUR = 0x8FD6FF;
    private static final float BOX_ALPHA = 0.90f;

    // Pairs of corner indices forming the twelve edges of the box
    private static final int[][] EDGES = {
        {0,1},{2,3},{4,5},{6,7},
        {0,2},{1,3},{4,6},{5,7},
        {0,4},{1,5},{2,6},{3,7}
    };

    private RegionSelectMode() {}

    public static boolean enabled() {
        return enabled;
    }

    /**
     * Returns 1 on success and 0 if anything throws. Turning the mode on clears earlier corners,
     * so the next click starts a new corner A. Turning it off keeps the corners, so a finished box
     * stays drawn.
     */
    public static int toggle(CommandSourceStack source) {
        try {
            enabled = !enabled;
            if (enabled) {
                RegionSelection.clearCommandCorners();
                BlueprintExporter.LOGGER.info("select-mode: enabled=true player={}", playerName());
                reply(source, "选区模式：开 —— 左键点第一个角，再左键点第二个角（Shift+左键取消）");
            } else {
                BlueprintExporter.LOGGER.info("select-mode: enabled=false player={}", playerName());
                reply(source, "选区模式：关");
            }
            return 1;
        } catch (Throwable t) {
            BlueprintExporter.LOGGER.warn("select-mode: toggle failed ({})", t.toString());
            return 0;
        }
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        try {
            // In GLFW terms, button 0 is the left mouse button and action 1 is a press, so
            // releases and other buttons pass through untouched.
            if (event.getButton() != 0 || event.getAction() != 1) return;
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc == null || mc.player == null) return;
            // A click on an open screen or with a free cursor belongs to the GUI, so it is never
            // taken as a corner.
            if (mc.screen != null) return;
            if (mc.mouseHandler != null && !mc.mouseHandler.isMouseGrabbed()) return;
            if (!click(mc)) return;
            // The event is cancelled only when click used the click, and the manual swing keeps
            // the arm animation that the cancelled click would have shown.
            event.setCanceled(true);
            mc.player.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        } catch (Throwable t) {
            BlueprintExporter.LOGGER.warn("select-mode: click failed ({})", t.toString());
        }
    }

    @SubscribeEvent
    public static void onInput(InputEvent.InteractionKeyMappingTriggered event) {
        // Uses the same routing as onMouseButton, but for the attack key mapping with the main
        // hand only; setSwingHand requests the arm swing instead of calling swing directly.
        try {
            if (!event.isAttack()) return;
            if (event.getHand() != net.minecraft.world.InteractionHand.MAIN_HAND) return;
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc == null || mc.player == null) return;
            if (!click(mc)) return;
            event.setCanceled(true);
            event.setSwingHand(true);
        } catch (Throwable t) {
            BlueprintExporter.LOGGER.warn("select-mode: click failed ({})", t.toString());
        }
    }

    /**
     * Returns true when the click was used for selection and must be cancelled. A click at air or
     * an entity returns false and acts normally. With the mode off, only a Shift-click while
     * corner A is pending is taken, and it clears the selection.
     */
    private static boolean click(net.minecraft.client.Minecraft mc) {
        LocalPlayer player = mc.player;
        if (player == null) return false;
        net.minecraft.core.BlockPos target = target(mc);
        if (target == null) return false;
        boolean sneak = player.isShiftKeyDown();
        if (!enabled) {
            if (sneak && RegionSelection.hasCommandCornerA()) {
                clear(player);
                return true;
            }
            return false;
        }
        if (sneak) {
            clear(player);
            return true;
        }
        // With no corner A yet, this click sets A and leaves B unset, so commandBox already yields
        // a one-block box at A.
        net.minecraft.core.BlockPos a = RegionSelection.commandCornerA();
        if (a == null) {
            RegionSelection.setCommandCorners(target, null);
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "角点 A = (" + target.getX() + ", " + target.getY() + ", " + target.getZ() + ")"), false);
            BlueprintExporter.LOGGER.info("select-mode: corner=A pos=({}, {}, {})",
                    target.getX(), target.getY(), target.getZ());
        } else {
            // On the second corner the pair is stored and the mode turns itself off, so a third
            // click acts normally again.
            RegionSelection.setCommandCorners(a, target);
            enabled = false;
            int minX = Math.min(a.getX(), target.getX()), minY = Math.min(a.getY(), target.getY()), minZ = Math.min(a.getZ(), target.getZ());
            int maxX = Math.max(a.getX(), target.getX()), maxY = Math.max(a.getY(), target.getY()), maxZ = Math.max(a.getZ(), target.getZ());
            // Counts blocks inclusively and widens to long before multiplying, so large spans do
            // not overflow int. Example: A=(0,64,0) and target=(2,63,5) give 3*2*6 = 36 blocks.
            long volume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
            player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                    "选区 (" + minX + ", " + minY + ", " + minZ + ")..(" + maxX + ", " + maxY + ", " + maxZ + ") 体积 " + volume + " 方块"), false);
            BlueprintExporter.LOGGER.info("select-mode: corner=B pos=({}, {}, {}) aabb=({}, {}, {})..({}, {}, {}) volume={} enabled=false",
                    target.getX(), target.getY(), target.getZ(),
                    minX, minY, minZ, maxX, maxY, maxZ, volume);
            // This is only a warning; the corners are kept even when the volume is over the limit.
            int cap = BlueprintBake.regionMaxBlocks();
            if (volume > cap) {
                player.displayClientMessage(net.minecraft.network.chat.Component.literal(
                        "注意：体积 " + volume + " 超过 regionMaxBlocks=" + cap + "，导出会被拒绝"), false);
            }
        }
        return true;
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        try {
            // While the mode is on, the local player's block left-click is cancelled and both
            // block and item use are denied, so choosing a corner does not start hitting the
            // block. isLocalPlayer matches by UUID, so events for other player entities are left
            // alone.
            if (!enabled) return;
            Player entity = event.getEntity();
            if (entity == null || !isLocalPlayer(entity)) return;
            event.setCanceled(true);
            event.setUseBlock(TriState.FALSE);
            event.setUseItem(TriState.FALSE);
        } catch (Throwable t) {
            BlueprintExporter.LOGGER.warn("select-mode: left click failed ({})", t.toString());
        }
    }

    private static net.minecraft.core.BlockPos target(net.minecraft.client.Minecraft mc) {
        // Returns an immutable copy of the block under the crosshair, or null when the crosshair
        // is on air or an entity.
        net.minecraft.world.phys.HitResult hit = mc.hitResult;
        if (hit instanceof net.minecraft.world.phys.BlockHitResult bhr
                && hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
            net.minecraft.core.BlockPos pos = bhr.getBlockPos();
            return pos == null ? null : pos.immutable();
        }
        return null;
    }

    private static boolean isLocalPlayer(Player entity) {
        net.minecraft.client.player.LocalPlayer localPlayer = net.minecraft.client.Minecraft.getInstance().player;
        return localPlayer != null && localPlayer.getUUID().equals(entity.getUUID());
    }

    private static void clear(LocalPlayer player) {
        RegionSelection.clearCommandCorners();
        player.displayClientMessage(net.minecraft.network.chat.Component.literal("选区已清空"), false);
        BlueprintExporter.LOGGER.info("select-mode: cleared");
    }

    private static String playerName() {
        try {
            net.minecraft.client.player.LocalPlayer p = net.minecraft.client.Minecraft.getInstance().player;
            // Falls back to "?" when no player exists or the lookup throws, because the value only
            // feeds log lines.
            return p == null ? "?" : p.getName().getString();
        } catch (Throwable t) { return "?"; }
    }

    private static void reply(CommandSourceStack source, String msg) {
        source.sendSuccess(() -> net.minecraft.network.chat.Component.literal(msg), false);
    }

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        try {
            // Draws once per frame after the level. The box appears as soon as corner A is set.
            if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) return;
            AABB box = RegionSelection.commandBox();
            if (box == null) return;
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.level == null) return;
            BufferBuilder buf = Tesselator.getInstance()
                    .begin(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.POSITION_COLOR);
            if (buf == null) return;
            // The model-view stack is reset to identity because the event's model-view matrix is
            // applied to every vertex through mat. The finally blocks still build and draw the
            // buffer and pop the stack if adding vertices throws, so the stack stays balanced.
            RenderSystem.getModelViewStack().pushMatrix().identity();
            RenderSystem.applyModelViewMatrix();
            try {
                PoseStack pose = new PoseStack();
                pose.mulPose(event.getModelViewMatrix());
                Matrix4f mat = pose.last().pose();
                Vec3 cam = event.getCamera().getPosition();
                try {
                    box(buf, mat, cam, box);
                } finally {
                    flush(buf);
                }
            } finally {
                RenderSystem.getModelViewStack().popMatrix();
                RenderSystem.applyModelViewMatrix();
            }
        } catch (Throwable ignored) {
        }
    }

    private static void box(BufferBuilder buf, Matrix4f mat, Vec3 cam, AABB box) {
        // The bits of a corner's index choose max over min: bit 0 for X, bit 1 for Y and bit 2 for
        // Z, so index 5 is (maxX, minY, maxZ). The two corners in each EDGES pair differ in
        // exactly one bit, which gives twelve edges as 24 line vertices.
        double[][] corners = {
            {box.minX, box.minY, box.minZ}, {box.maxX, box.minY, box.minZ},
            {box.minX, box.maxY, box.minZ}, {box.maxX, box.maxY, box.minZ},
            {box.minX, box.minY, box.maxZ}, {box.maxX, box.minY, box.maxZ},
            {box.minX, box.maxY, box.maxZ}, {box.maxX, box.maxY, box.maxZ}
        };
        // The channels come from bits 16-23, 8-15 and 0-7, so red here is 0x8F/255, about 0.56.
        float r = ((BOX_COLOUR >> 16) & 0xFF) / 255f;
        float g = ((BOX_COLOUR >> 8) & 0xFF) / 255f;
        float b = (BOX_COLOUR & 0xFF) / 255f;
        for (int[] edge : EDGES) {
            vertex(buf, mat, cam, r, g, b, corners[edge[0]]);
            vertex(buf, mat, cam, r, g, b, corners[edge[1]]);
        }
    }

    private static void vertex(BufferBuilder buf, Matrix4f mat, Vec3 cam,
                               float r, float g, float b, double[] c) {
        // Positions are made relative to the camera before the matrix is applied.
        buf.addVertex(mat, (float) (c[0] - cam.x), (float) (c[1] - cam.y), (float) (c[2] - cam.z))
                .setColor(r, g, b, BOX_ALPHA);
    }

    private static void flush(BufferBuilder buf) {
        // build yields null for a buffer with no vertices, and then nothing is drawn.
        MeshData data = buf.build();
        if (data == null) return;
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Blending lets BOX_ALPHA take effect, and culling is off for the draw. Afterwards both
        // are set back to cull on and blend off, even if the draw throws.
        RenderSystem.disableCull();
        try {
            BufferUploader.drawWithShader(data);
        } finally {
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }
}
