/*
 * Drives ModelLoaderAPI from the render thread and runs frames until each load settles. The main
 * test follows one glTF location through its life. It is loaded twice under one handle, readied
 * with its callback run on the render thread, and unloaded so its parts are emptied. It is then
 * reloaded as a new handle, and finally unloaded while still loading. A missing file must end in a
 * failed handle that never runs its callbacks. An OBJ file must come out as nodes per group,
 * meshes per material, and materials read from its MTL file. Each test unloads what it loaded,
 * because all of them share one client.
 */
package com.brivirix.modelloader;

import static org.junit.jupiter.api.Assertions.*;

import com.brivirix.modelloader.api.ModelHandle;
import com.brivirix.modelloader.api.ModelLoaderAPI;
import com.brivirix.modelloader.api.model.Material;
import com.brivirix.modelloader.api.model.Model;
import com.brivirix.modelloader.loader.ModelLoadException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 2 and 3: glTF and OBJ models load through ModelLoaderAPI. */
class ModelLoadingTest {

    @BeforeAll
    static void boot() {
        TestClient.boot();
    }

    @Test
    void gltfLoadsOffThreadBakesOnRenderThreadAndReloadsAfterUnload() {
        ResourceLocation loc = new ResourceLocation("mltest_a", "models/tri.gltf");
        ModelHandle h = ModelLoaderAPI.load(loc);
        // While a location stays loaded, load returns the same handle instead of starting a second
        // load.
        assertSame(h, ModelLoaderAPI.load(loc));
        // The state is still LOADING right after the call, which shows the parsing has not run on
        // the calling thread.
        assertEquals(ModelHandle.State.LOADING, h.state());
        List<String> calls = new ArrayList<>();
        Thread render = Thread.currentThread();
        // The callback adds "ok" only if it runs on the test thread, which drives the frames, and
        // after the first baked part has been uploaded.
        h.whenReady(x -> calls.add(Thread.currentThread() == render && x.baked().parts.get(0).isUploaded() ? "ok" : "bad"));
        TestClient.frameUntil(h::isReady);
        // The extra frame after readiness shows the callback fires once and is not repeated on
        // later frames.
        Main.runFrame();
        assertEquals(List.of("ok"), calls);
        h.whenReady(x -> calls.add("now"));
        // A callback added to a handle that is already ready runs at once, inside the whenReady
        // call.
        assertEquals(List.of("ok", "now"), calls);
        assertEquals(1, h.triangleCount());

        ModelLoaderAPI.unload(loc);
        Main.runFrame();
        // Unloading and then running a frame empties the old handle's baked parts.
        assertTrue(h.baked().parts.isEmpty());
        ModelHandle again = ModelLoaderAPI.load(loc);
        assertNotSame(h, again);
        assertEquals(ModelHandle.State.LOADING, again.state());
        TestClient.frameUntil(again::isReady);
        // The reload parses a new source Model instead of reusing the old one.
        assertNotSame(h.baked().source, again.baked().source);
        assertEquals(1, again.triangleCount());
        ModelLoaderAPI.unload(loc);

        ModelHandle dropped = ModelLoaderAPI.load(loc);   // unloaded while it loads
        ModelLoaderAPI.unload(loc);
        ModelHandle third = ModelLoaderAPI.load(loc);
        TestClient.frameUntil(third::isReady);
        Main.runFrame();
        // The handle dropped mid-load never gets a baked model, even after the third load has
        // finished and another frame has run.
        assertNull(dropped.baked());                      // never uploaded, so no buffers are left unclosed
        ModelLoaderAPI.unload(loc);
    }

    @Test
    void missingModelFailsWithoutRunningCallbacks() {
        ResourceLocation loc = new ResourceLocation("mltest_a", "models/none.gltf");
        List<ModelHandle> calls = new ArrayList<>();
        // This overload starts the load and registers the callback in one call.
        ModelHandle h = ModelLoaderAPI.whenReady(loc, calls::add);
        // The wait is for any state other than LOADING, because this load is expected to fail and
        // never become ready.
        TestClient.frameUntil(() -> h.state() != ModelHandle.State.LOADING);
        Main.runFrame();
        assertTrue(h.isFailed());
        assertInstanceOf(ModelLoadException.class, h.error());
        assertNull(h.newInstance());
        assertTrue(calls.isEmpty());
        ModelLoaderAPI.unload(loc);
    }

    @Test
    void objLoadsNodesPerGroupMeshesPerMaterialAndItsMtl() {
        ResourceLocation loc = new ResourceLocation("mltest_a", "models/obj/thing.obj");
        ModelHandle h = TestClient.load(loc);
        try {
            assertTrue(h.isReady(), () -> String.valueOf(h.error()));
            Model m = h.baked().source;
            // Part names come from the OBJ groups, in file order.
            assertEquals(List.of("body", "lid"), h.partNames());
            // Each mesh is named after its group and its material, joined by '#'.
            assertEquals(List.of("body#red", "body#tex"), m.roots.get(0).meshes.stream().map(x -> x.name).toList());
            Material red = m.roots.get(0).meshes.get(0).material;
            assertArrayEquals(new float[] {1, 0, 0, 0.5f}, new float[] {red.baseR, red.baseG, red.baseB, red.baseA});
            // A base alpha of 0.5 is enough to put the material in BLEND mode.
            assertEquals(Material.AlphaMode.BLEND, red.alphaMode);
            // The texture path from the MTL file is resolved against the model's own folder.
            assertEquals(new ResourceLocation("mltest_a", "models/obj/tex.png"),
                    m.roots.get(0).meshes.get(1).material.resolvedTexture);
            assertEquals(3, h.triangleCount());
        } finally {
            ModelLoaderAPI.unload(loc);
        }
    }
}
