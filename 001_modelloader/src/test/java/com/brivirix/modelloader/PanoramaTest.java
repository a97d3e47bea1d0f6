/*
 * Tests panorama loading, GPU upload, the CPU queries and skybox drawing on one 8x4 EXR file. SKY
 * comes from the resources and SKY2 is the same file read from a path. The tests unload first or
 * wait with ready() because the booted client is shared and loading finishes over frames. Texels
 * are read back from GL with texel(), and sky draws are picked out of the frame's recorded draws
 * by skyDraws(). Unloading, reloadAll and dropping a load mid-decode all leave the old handle
 * failed, and the next load returns a new handle.
 */
package com.brivirix.modelloader;

import static org.junit.jupiter.api.Assertions.*;

import com.brivirix.modelloader.api.panorama.PanoramaAPI;
import com.brivirix.modelloader.api.panorama.PanoramaFormat;
import com.brivirix.modelloader.api.panorama.PanoramaHandle;
import com.brivirix.modelloader.api.panorama.PanoramaLoadOptions;
import com.brivirix.modelloader.api.panorama.Tonemap;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Jobs 11 and 12 on sky.exr: 8x4 half RGB, every texel (0.25, 0.5, 1) except a "sun" of 8 at (6, 1).
 */
class PanoramaTest {

    static final ResourceLocation SKY = new ResourceLocation("mltest_c", "panorama/sky.exr");
    /** The same file loaded from disk under a second key. */
    static final ResourceLocation SKY2 = new ResourceLocation("mltest_c", "panorama/sky2.exr");

    @BeforeAll
    static void boot() {
        TestClient.boot();
    }

    static Path file() throws Exception {
        // The resource URL is turned into a Path so that loadFile reads it like a file outside the
        // resources.
        return Path.of(PanoramaTest.class.getResource("/assets/mltest_c/panorama/sky.exr").toURI());
    }

    static PanoramaHandle ready(PanoramaHandle h) {
        // ready() waits for any settled state, then gives the handle's error as the failure
        // message if the handle did not become ready.
        TestClient.frameUntil(() -> h.state() != PanoramaHandle.State.LOADING);
        assertTrue(h.isReady(), () -> String.valueOf(h.error()));
        return h;
    }

    /** Texel (x, y) of the uploaded texture as RGBA floats, after checking its GL format. */
    static float[] texel(PanoramaHandle h, int glFormat, int x, int y) {
        GlStateManager._bindTexture(h.texture().m_117963_());
        assertEquals(glFormat, GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_INTERNAL_FORMAT));
        // The buffer holds the 8x4 texture at 4 floats per texel. Texel (6, 1) starts at (1 * 8 +
        // 6) * 4 = 56.
        float[] px = new float[8 * 4 * 4];
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_FLOAT, px);
        return Arrays.copyOfRange(px, (y * 8 + x) * 4, (y * 8 + x) * 4 + 4);
    }

    @Test
    void loadsAndUploadsHdrAndLdrAndUnloadGivesANewHandle() {
        // An earlier test may have left SKY loaded on the shared client, so it is unloaded before
        // the new load options apply.
        PanoramaAPI.unload(SKY);
        PanoramaHandle dropped = PanoramaAPI.load(SKY);    // unloaded while it decodes
        PanoramaAPI.unload(SKY);
        // With a half-float format and no tonemap, the sun keeps its value of 8.
        PanoramaHandle hdr = ready(PanoramaAPI.load(SKY, PanoramaLoadOptions.defaults()
                .format(PanoramaFormat.HDR_RGBA16F).tonemap(Tonemap.NONE)));
        assertSame(hdr.texture(), Minecraft.m_91087_().m_91097_().m_118506_(hdr.textureLocation()));
        assertArrayEquals(new float[] {0.25f, 0.5f, 1, 1}, texel(hdr, GL30.GL_RGBA16F, 0, 0));
        assertArrayEquals(new float[] {8, 8, 8, 1}, texel(hdr, GL30.GL_RGBA16F, 6, 1));   // not clamped
        Main.runFrame();
        assertTrue(dropped.isFailed());                    // disposed, and no late upload completes it

        PanoramaAPI.unload(SKY);
        // CLAMP with gamma 1 gives 0.25 x 255 = 63.75, stored as 64, and 0.5 x 255 = 127.5, stored
        // as 128. The sun clamps to 1.
        PanoramaHandle ldr = ready(PanoramaAPI.load(SKY, PanoramaLoadOptions.defaults().tonemap(Tonemap.CLAMP).gamma(1)));
        assertNotSame(hdr, ldr);
        // Unloading also fails the handle that had already loaded.
        assertTrue(hdr.isFailed());
        assertSame(ldr.texture(), Minecraft.m_91087_().m_91097_().m_118506_(ldr.textureLocation()));
        assertArrayEquals(new float[] {64 / 255f, 128 / 255f, 1, 1}, texel(ldr, GL11.GL_RGBA8, 0, 0), 1e-6f);
        assertArrayEquals(new float[] {1, 1, 1, 1}, texel(ldr, GL11.GL_RGBA8, 6, 1));
    }

    @Test
    void cpuQueriesAnswerBeforeAndAfterReloadAll() throws Exception {
        PanoramaAPI.unload(SKY);
        // A CPU sample size of 8 keeps the 8-wide image at full size for the queries.
        PanoramaHandle h = ready(PanoramaAPI.load(SKY, PanoramaLoadOptions.defaults().cpuSampleSize(8)));
        Vector3f sun = PanoramaAPI.brightestDirection(SKY);
        Vector3f atSun = PanoramaAPI.sample(SKY, sun), ahead = PanoramaAPI.sample(SKY, new Vector3f(0, 0, -1));
        assertTrue(atSun.equals(new Vector3f(8, 8, 8), 1e-4f), atSun::toString);
        // Straight ahead along -z samples the middle of the image, where every texel has the base
        // colour.
        assertTrue(ahead.equals(new Vector3f(0.25f, 0.5f, 1), 1e-6f), ahead::toString);
        // The four rows have centres at polar angles pi/8, 3pi/8, 5pi/8 and 7pi/8, giving weights
        // a, b, b, a. Each row has 8 texels. The sun in row 1 adds 8 - 0.25 = 7.75 at weight b on
        // top of the base 0.25.
        double a = Math.sin(Math.PI / 8), b = Math.sin(3 * Math.PI / 8), weights = 8 * (2 * a + 2 * b);
        assertEquals(0.25 + 7.75 * b / weights, PanoramaAPI.averageColor(SKY).x, 1e-5);

        PanoramaHandle fromFile = ready(PanoramaAPI.loadFile(SKY2, file(), PanoramaLoadOptions.defaults()));

        // reloadAll fails the old handles. The new handle keeps the load options and gives the
        // same brightest direction.
        PanoramaAPI.reloadAll();
        PanoramaHandle again = ready(PanoramaAPI.load(SKY));
        assertNotSame(h, again);
        assertTrue(h.isFailed());
        assertEquals(8, again.loadOptions().cpuSampleSize());
        assertEquals(sun, PanoramaAPI.brightestDirection(SKY));
        try {
            // SKY2 was loaded from a path, and the reload reads that path again under a new
            // handle.
            assertNotSame(fromFile, ready(PanoramaAPI.load(SKY2)));   // read from its file again
        } finally {
            PanoramaAPI.unload(SKY2);
        }
    }

    /** Runs a frame; the panorama textures drawn with the sky shader. */
    static List<ResourceLocation> skyDraws(PanoramaHandle... ours) {
        Main.runFrame();
        List<ResourceLocation> textures = Arrays.stream(ours).map(PanoramaHandle::textureLocation).toList();
        // Only quads drawn with the position_tex shader whose texture belongs to one of the given
        // handles are counted.
        return Main.draws().stream()
                .filter(d -> d.mode() == VertexFormat.Mode.QUADS && "position_tex".equals(d.shader()) && textures.contains(d.texture()))
                .map(Main.Draw::texture).toList();
    }

    @Test
    void skyboxIsDrawnGlobalOrPerDimension() throws Exception {
        PanoramaHandle one = ready(PanoramaAPI.load(SKY));
        PanoramaHandle two = ready(PanoramaAPI.loadFile(SKY2, file(), PanoramaLoadOptions.defaults()));
        try {
            PanoramaAPI.setSkybox(SKY);
            PanoramaAPI.setSkybox(Level.f_46429_, SKY2);           // another dimension's: not ours
            // SKY2 is set for another dimension only, so the only sky drawn is the global SKY.
            assertEquals(List.of(one.textureLocation()), skyDraws(one, two));
            assertSame(one, PanoramaAPI.activeSkybox().handle());
            PanoramaAPI.setSkybox(Level.f_46428_, SKY2);           // ours overrides the global one
            // A skybox set for this dimension takes priority over the global one.
            assertEquals(List.of(two.textureLocation()), skyDraws(one, two));
            assertSame(two, PanoramaAPI.activeSkybox().handle());
            PanoramaAPI.clearSkybox(Level.f_46428_);
            // Clearing the dimension's skybox falls back to the global one.
            assertEquals(List.of(one.textureLocation()), skyDraws(one, two));
            PanoramaAPI.clearSkybox();
            assertEquals(List.of(), skyDraws(one, two));
            assertNull(PanoramaAPI.activeSkybox());
        } finally {
            // All three settings are cleared even if an assertion fails, because later tests share
            // the client.
            PanoramaAPI.clearSkybox();
            PanoramaAPI.clearSkybox(Level.f_46428_);
            PanoramaAPI.clearSkybox(Level.f_46429_);
            PanoramaAPI.unload(SKY2);
        }
    }
}
