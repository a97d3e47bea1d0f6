/*
 * Loads tex.gltf before every test and unloads it after, running a frame so that its textures are
 * released before the next test starts. The tests check each way a material can get its texture:
 * an embedded glTF image as a dynamic texture, no image at all as WHITE_TEXTURE, an OBJ map_Kd
 * beside the model, and a missing file as FALLBACK_TEXTURE. They also check that PBR maps are
 * baked into one albedo texture, and that unloading one model releases only its own PBR texture.
 */
package com.brivirix.modelloader;

import static org.junit.jupiter.api.Assertions.*;

import com.brivirix.modelloader.api.ModelLoaderAPI;
import com.brivirix.modelloader.api.model.Material;
import com.brivirix.modelloader.api.model.Model;
import com.brivirix.modelloader.client.render.BakedModel;
import com.brivirix.modelloader.client.texture.ModelTextureManager;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job 4: material textures resolve (tex.gltf: one part per material; thing.obj: map_Kd). */
class ModelTexturesTest {

    static final ResourceLocation GLTF = new ResourceLocation("mltest_a", "models/tex.gltf");
    static final ResourceLocation OBJ = new ResourceLocation("mltest_a", "models/obj/thing.obj");
    static final ResourceLocation PNG = new ResourceLocation("mltest_a", "models/obj/tex.png");
    /**
     * This is reassigned by load() before every test, so no test sees another test's model.
     */
    BakedModel gltf;

    @BeforeAll
    static void boot() {
        TestClient.boot();
    }

    @BeforeEach
    void load() {
        gltf = TestClient.load(GLTF).baked();
    }

    @AfterEach
    void unload() {
        ModelLoaderAPI.unload(GLTF);
        // The frame after the unload is what releases the textures; without it, the next test's
        // load could meet textures that are still registered.
        Main.runFrame();
    }

    static DynamicTexture texture(ResourceLocation loc) {
        // The cast fails the test if the texture behind loc is not a DynamicTexture.
        return (DynamicTexture) Minecraft.m_91087_().m_91097_().m_118506_(loc);
    }

    static int pixel(ResourceLocation loc) {
        return texture(loc).m_117991_().m_84985_(0, 0);
    }

    @Test
    void embeddedExternalWhiteAndFallback() {
        ResourceLocation emb = gltf.texture("emb");
        assertEquals("minecraft", emb.m_135827_());
        assertTrue(emb.m_135815_().startsWith("dynamic/modelloader_"), emb::toString);
        assertEquals(0xFF3264C8, pixel(emb));
        assertEquals(ModelTextureManager.WHITE_TEXTURE, gltf.texture("white"));

        BakedModel obj = TestClient.load(OBJ).baked();
        try {
            // red: no map; tex: map_Kd beside the model; lost: map_Kd missing.png
            assertEquals(List.of(ModelTextureManager.WHITE_TEXTURE, PNG, ModelTextureManager.FALLBACK_TEXTURE), obj.textures());
            // An image index that names no embedded image still lets the texture path resolve.
            Model m = new Model(OBJ);
            // A null image at index 0 means sourceImageIndex 0 points at an empty slot.
            m.images.add(null);
            Material both = new Material("both");
            both.sourceImageIndex = 0;
            both.texturePath = "tex.png";
            m.materials.add(both);
            ModelTextureManager.get().resolveTextures(m);
            assertEquals(PNG, both.resolvedTexture);
        } finally {
            ModelLoaderAPI.unload(OBJ);
        }
    }

    @Test
    void pbrMapsAreBakedIntoTheAlbedo() {
        ResourceLocation pbr = gltf.texture("pbr");
        assertEquals(GLTF.m_135827_(), pbr.m_135827_());
        assertTrue(pbr.m_135815_().startsWith("pbr/"), pbr::toString);
        // 200,100,50 x AO 128/255 + emissive (0.1, 0.2, 0) x 255
        assertEquals(0xFF << 24 | 25 << 16 | 101 << 8 | 126, pixel(pbr));
    }

    @Test
    void unloadingOneModelKeepsTheOthersPbrTextures() {
        ResourceLocation other = new ResourceLocation("mltest_b", "models/pbr.gltf");
        ResourceLocation otherPbr = TestClient.load(other).texture();
        // The texture objects are held before the unload so the test can still reach them
        // afterwards.
        DynamicTexture own = texture(gltf.texture("pbr"));
        DynamicTexture kept = texture(otherPbr);
        int baked = pixel(otherPbr);
        ModelLoaderAPI.unload(GLTF);
        Main.runFrame();
        // After the unload and a frame, the accessor that pixel() reads through returns null for
        // GLTF's texture. The other model's PBR texture still reads the same pixel.
        assertNull(own.m_117991_());
        assertEquals(baked, pixel(otherPbr));
        ModelLoaderAPI.unload(other);
        Main.runFrame();
        assertNull(kept.m_117991_());
    }
}
