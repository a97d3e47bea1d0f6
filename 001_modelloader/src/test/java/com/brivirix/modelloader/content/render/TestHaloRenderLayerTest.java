/*
 * Waits for the ring model, then reads the options of its shared instance, which the player halo
 * layer sets to the attached setup: POSE space, no frustum or occlusion culling, fullbright light
 * and no back-face culling. Resetting the options to defaults and running one more frame shows the
 * layer does not apply them again. finally restores them from a copy, since the instance is
 * shared.
 */
package com.brivirix.modelloader.content.render;

import static org.junit.jupiter.api.Assertions.*;

import com.brivirix.modelloader.TestClient;
import com.brivirix.modelloader.api.ModelLoaderAPI;
import com.brivirix.modelloader.client.render.RenderOptions;

import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 14: the player renderer's halo layer configures the shared ring instance as attached, once per layer. */
class TestHaloRenderLayerTest {

    static final ResourceLocation RING = new ResourceLocation("modelloader", "models/gltf/ring.glb");

    @BeforeAll
    static void boot() {
        TestClient.boot();
    }

    @Test
    void playerFramesConfigureTheSharedRingAsAttachedOnce() {
        TestClient.frameUntil(() -> ModelLoaderAPI.isReady(RING));
        RenderOptions o = ModelLoaderAPI.shared(RING).options();
        RenderOptions before = o.copy();
        try {
            assertEquals(RenderOptions.Space.POSE, o.space);
            assertFalse(o.frustumCulling || o.occlusionCulling);
            assertEquals(RenderOptions.LightMode.FULLBRIGHT, o.lightMode);
            assertEquals(RenderOptions.CullMode.FORCE_NO_CULL, o.cullMode);

            // If the layer set the ring up on every frame, this frame would bring POSE and
            // FULLBRIGHT back.
            o.copyFrom(new RenderOptions());
            Main.runFrame();
            assertEquals(RenderOptions.Space.WORLD, o.space);
            assertEquals(RenderOptions.LightMode.WORLD, o.lightMode);
        } finally {
            o.copyFrom(before);
        }
    }
}
