// Stand-in for net.minecraftforge.client.event.RenderLevelStageEvent: posted once per level render stage with that
// frame's pose stack, projection, frustum, camera and partial tick.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraftforge.eventbus.api.Event;

import org.joml.Matrix4f;

public class RenderLevelStageEvent extends Event {

    private final Stage stage;
    private final PoseStack poseStack;
    private final Matrix4f projectionMatrix;
    private final float partialTick;
    private final Camera camera;
    private final Frustum frustum;

    /** Stand-in constructor: Forge's, without the level renderer and render tick. */
    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Matrix4f projectionMatrix, float partialTick,
                                 Camera camera, Frustum frustum) {
        this.stage = stage;
        this.poseStack = poseStack;
        this.projectionMatrix = projectionMatrix;
        this.partialTick = partialTick;
        this.camera = camera;
        this.frustum = frustum;
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    public Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public Camera getCamera() {
        return camera;
    }

    public Frustum getFrustum() {
        return frustum;
    }

    /**
     * Only two of Forge's stages exist here, and Stage has no name, so toString gives Object's
     * default text, whereas Forge's Stage returns its name.
     */
    public static class Stage {

        public static final Stage AFTER_SKY = new Stage();
        public static final Stage AFTER_TRANSLUCENT_BLOCKS = new Stage();

        private Stage() {
        }
    }
}
