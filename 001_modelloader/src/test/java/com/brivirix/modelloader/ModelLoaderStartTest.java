/*
 * Boots the client through TestClient and then drives Main.runFrame, so the mod's own event
 * subscribers do the work instead of the tests. The first test checks that a single frame makes
 * the mod ask for the ring model and the sky panorama. It then waits until both are ready and
 * checks the shared ring's light mode and its registered collider. The other two tests set and
 * clear the skybox, and move a colliding instance and let a frame update its shape. Every test
 * runs on the same booted client, so each one undoes its changes in a finally block.
 */
package com.brivirix.modelloader;

import static org.junit.jupiter.api.Assertions.*;

import com.brivirix.modelloader.api.ModelLoaderAPI;
import com.brivirix.modelloader.api.ModelManager;
import com.brivirix.modelloader.api.panorama.PanoramaAPI;
import com.brivirix.modelloader.client.collision.ModelCollider;
import com.brivirix.modelloader.client.render.ModelInstance;
import com.brivirix.modelloader.client.render.RenderOptions;
import com.brivirix.modelloader.client.render.panorama.PanoramaManager;
import com.brivirix.modelloader.collision.ModelCollisionManager;

import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 1: the mod starts in the host and its own subscribers do their work through real frames. */
class ModelLoaderStartTest {

    /**
     * The test never loads these two itself, so finding them known or cached after one frame shows
     * that the mod requested them.
     */
    static final ResourceLocation RING = new ResourceLocation("modelloader", "models/gltf/ring.glb");
    static final ResourceLocation SKY = new ResourceLocation("modelloader", "exrs/starmap_2020_16k.exr");

    @BeforeAll
    static void boot() {
        TestClient.boot();
    }

    @Test
    void modLoadsAndItsRenderHandlerRequestsRingAndSky() {
        assertTrue(Main.loadedMods().contains("modelloader"));
        // One frame has to be enough for the requests, because the isKnown and isCached checks
        // below run before any waiting.
        Main.runFrame();
        // Asked without starting a load of our own: the mod's ModelRender must have requested both.
        assertTrue(ModelManager.get().isKnown(RING));
        assertTrue(PanoramaManager.get().isCached(SKY));
        // The loads only finish over later frames, so frames keep running until both report ready.
        TestClient.frameUntil(() -> ModelLoaderAPI.isReady(RING) && PanoramaAPI.isReady(SKY));

        ModelInstance ring = ModelLoaderAPI.shared(RING);
        assertEquals(RenderOptions.LightMode.FULLBRIGHT, ring.options().lightMode);
        ModelCollider collider = ring.collision();
        assertTrue(collider.isEnabled());
        // A collider can be enabled and registered before it has any geometry, so the test waits
        // further frames for a non-empty shape.
        assertTrue(ModelCollisionManager.sources().contains(collider));
        TestClient.frameUntil(() -> !collider.shape().isEmpty());
    }

    @Test
    void skyEventsDrawTheSetSkyboxAtAfterSky() {
        PanoramaAPI.load(SKY);
        TestClient.frameUntil(() -> PanoramaAPI.isReady(SKY));
        try {
            // Setting the skybox only records it; the draw happens during the next frame, which is
            // why a frame runs before the draws are inspected.
            PanoramaAPI.setSkybox(SKY);
            Main.runFrame();
            assertSame(PanoramaAPI.shared(SKY), PanoramaAPI.activeSkybox());
            assertTrue(Main.draws().stream().anyMatch(d -> PanoramaAPI.texture(SKY).equals(d.texture())));
        } finally {
            // The skybox is cleared and a frame is run even when an assertion fails, so later
            // tests on the shared client see no skybox.
            PanoramaAPI.clearSkybox();
            Main.runFrame();
        }
    }

    @Test
    void clientTickUpdatesRegisteredColliders() {
        ResourceLocation loc = new ResourceLocation("mltest_a", "models/tri.gltf");
        ModelInstance inst = TestClient.load(loc).newInstance();
        try {
            ModelCollider c = inst.collision();
            inst.enableCollision();
            // The box spans x 9 to 11, so it must not touch the shape while the instance still
            // sits at the origin.
            assertFalse(c.shape().intersectsBounds(new AABB(9, -1, -1, 11, 2, 1)));
            inst.setPosition(9.5, 0, 0);
            // The check comes after a frame, because the client tick in that frame is what moves
            // the registered collider's shape to x 9.5.
            Main.runFrame();
            assertTrue(c.shape().intersectsBounds(new AABB(9, -1, -1, 11, 2, 1)));
        } finally {
            // The instance is disposed before its model is unloaded.
            inst.dispose();
            ModelLoaderAPI.unload(loc);
        }
    }
}
