// Stand-in for NeoForge's RenderLevelStageEvent: posted at each stage of drawing the level.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

import org.joml.Matrix4f;

/**
 * Carries the stage, model-view matrix and camera; the only stage is AFTER_LEVEL.
 */
public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Matrix4f modelViewMatrix;
    private final Camera camera;

    public RenderLevelStageEvent(Stage stage, Matrix4f modelViewMatrix, Camera camera) {
        this.stage = stage;
        this.modelViewMatrix = modelViewMatrix;
        this.camera = camera;
    }

    public Stage getStage() { return stage; }
    public Matrix4f getModelViewMatrix() { return modelViewMatrix; }
    public Camera getCamera() { return camera; }

    public enum Stage { AFTER_LEVEL }
}
