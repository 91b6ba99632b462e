// Stand-in for Minecraft's GameRenderer: its camera and the shaders it hands out (none are compiled here).
package net.minecraft.client.renderer;

import com.hooya.stabilizedturret.mixin.client.GameRendererAccessor;

import net.minecraft.client.Camera;

public class GameRenderer implements GameRendererAccessor {
    private static final ShaderInstance SHADER = new ShaderInstance();
    private final Camera mainCamera = new Camera();
    private double fov = 70.0;

    public Camera getMainCamera() { return mainCamera; }
    /** The far plane distance, in blocks (render distance times 16, at least 32, times 4). */
    public float getDepthFar() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        int chunks = mc == null ? 12 : mc.options.getEffectiveRenderDistance();
        return Math.max(chunks * 16.0F, 32.0F) * 4.0F;
    }

    /** The fire-control mod's accessor mixin on this class: the vertical field of view, in degrees. */
    @Override
    public double stabilizedTurret$getFov(Camera camera, float partialTick, boolean useFovSetting) { return fov; }

    public static ShaderInstance getPositionTexShader() { return SHADER; }
    public static ShaderInstance getPositionColorShader() { return SHADER; }
    public static ShaderInstance getPositionTexColorShader() { return SHADER; }
}
