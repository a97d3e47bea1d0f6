/*
 * Checks how ShaderDetection reacts when the test's IrisApi switch turns a shader pack on or off.
 * A render polls the switch, bumping stateVersion as soon as it sees a change, while listeners
 * hear of it only at the next Main.runFrame, when the PBR albedo is also rebaked under the same
 * texture location. packOff removes the listener and turns the pack off after each test, so no
 * test inherits another's state.
 */
package com.brivirix.modelloader.client.render;

import static org.junit.jupiter.api.Assertions.*;

import com.brivirix.modelloader.TestClient;
import com.brivirix.modelloader.api.ModelHandle;
import com.mojang.blaze3d.vertex.PoseStack;

import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

/** Job 13: shader-pack state (Iris v0 API, here the test's IrisApi switch). pbr.gltf's material has a base colour
 *  image of red 200 and an occlusion map of 128: baked albedo red 100 without a pack, plain 200 with one. */
class ShaderStateTest {

    static final ResourceLocation PBR = new ResourceLocation("mltest_b", "models/pbr.gltf");
    static final RenderContext CTX = new RenderContext(RetainedRenderTest.PROJ, null, 0, 0, 0, 0, 0);
    /**
     * Instance fields, so each test's count starts at 0.
     */
    final int[] heard = {0};
    final Runnable listener = () -> heard[0]++;

    @BeforeAll
    static void boot() {
        TestClient.boot();
    }

    @AfterEach
    void packOff() throws InterruptedException {
        ShaderDetection.removeShaderStateChangeListener(listener);
        // Turning the pack off needs a render for the poll to see it, and the frame then delivers
        // the pending change.
        if (IrisApi.shadersOn) switchPack(false, TestClient.load(PBR).newInstance());
        Main.runFrame();
    }

    /** Sets the switch, then renders after the detection's 50 ms throttle, so the render's poll sees it. */
    static void switchPack(boolean on, ModelInstance inst) throws InterruptedException {
        IrisApi.shadersOn = on;
        // 60 ms is past the 50 ms throttle, so the render's poll is not skipped.
        Thread.sleep(60);
        inst.render(new PoseStack(), CTX);
    }

    /** Red channel of the texture's first texel as uploaded to GL. */
    static int red(ResourceLocation texture) {
        // One int per texel: with GL_RGBA and unsigned bytes each int holds one texel's four
        // bytes, red first in memory, which is the int's low byte on a little-endian host.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, Minecraft.m_91087_().m_91097_().m_118506_(texture).m_117963_());
        int[] texel = new int[GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH)
                * GL11.glGetTexLevelParameteri(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT)];
        GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, texel);
        return texel[0] & 0xFF;
    }

    @Test
    void packSwitchBumpsVersionNotifiesOnTheNextFrameAndRebakesPbrAlbedo() throws InterruptedException {
        ModelHandle h = TestClient.load(PBR);
        ModelInstance inst = h.newInstance();
        inst.render(new PoseStack(), CTX);
        ResourceLocation texture = h.texture();
        assertTrue(texture.m_135815_().startsWith("pbr/pbr_"), texture.toString());
        // Without a pack the red 200 is darkened by occlusion 128: 200 × 128 / 255 ≈ 100.
        assertEquals(100, red(texture));

        ShaderDetection.onShaderStateChange(listener);
        int version = ShaderDetection.stateVersion();
        // The version bumps during this render's poll, but the listener has not run yet.
        switchPack(true, inst);
        assertTrue(ShaderDetection.isShadersActive());
        assertEquals(version + 1, ShaderDetection.stateVersion());
        assertEquals(0, heard[0]);
        Main.runFrame();
        assertEquals(1, heard[0]);
        // After the frame the same location holds the unmodified red 200.
        assertEquals(200, red(texture));

        switchPack(false, inst);
        Main.runFrame();
        assertEquals(version + 2, ShaderDetection.stateVersion());
        assertEquals(2, heard[0]);
        assertEquals(100, red(texture));
    }

    @Test
    void forceInvalidateBumpsVersionAndNotifiesWithoutAChange() {
        ShaderDetection.onShaderStateChange(listener);
        boolean active = ShaderDetection.isShadersActive();
        int version = ShaderDetection.stateVersion();
        // Bumps the version although nothing changed; listeners again run only at the next frame,
        // and the active state stays as it was.
        ShaderDetection.forceInvalidate();
        assertEquals(version + 1, ShaderDetection.stateVersion());
        assertEquals(0, heard[0]);
        Main.runFrame();
        assertEquals(1, heard[0]);
        assertEquals(active, ShaderDetection.isShadersActive());
    }
}
