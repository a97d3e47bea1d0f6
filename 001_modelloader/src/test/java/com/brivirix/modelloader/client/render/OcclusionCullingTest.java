/*
 * Checks that a part hidden behind depth already in the main render target is skipped, and drawn
 * again once that depth clears. depth() writes the depth buffer before each render, drawsSolid
 * renders and waits for GL to finish, and renderUntil repeats both for up to 100 frames because
 * the culling result may trail the depth by some frames. restoreDepthState resets the clear depth
 * and scissor test that depth() leaves changed, so later tests start from defaults.
 */
package com.brivirix.modelloader.client.render;

import static org.junit.jupiter.api.Assertions.*;

import com.brivirix.modelloader.TestClient;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL11;

/** Job 7: occlusion culling against the real depth buffer of the main render target. */
class OcclusionCullingTest {

    static final RenderContext CTX = new RenderContext(RetainedRenderTest.PROJ, null, 0, 0, 0, 0, 0);

    @BeforeAll
    static void boot() {
        TestClient.boot();
    }

    @AfterEach
    void restoreDepthState() {
        GL11.glClearDepth(1.0);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    static ModelInstance occlusionCulled(double x) {
        ModelInstance inst = TestClient.load(RetainedRenderTest.PARTS).newInstance();
        // x -3 at z -5 puts the instance in the left half of the view, under the region depth()
        // fills with leftDepth.
        inst.setPosition(x, 0, -5);
        inst.options().occlusionCulling(true);
        return inst;
    }

    /** Fills the main target's depth with 1, then with {@code leftDepth} over the left half of the window. */
    static void depth(float leftDepth) {
        Minecraft.m_91087_().m_91385_().m_83947_(true);
        GL11.glEnable(GL11.GL_DEPTH_TEST);
        GL11.glDepthFunc(GL11.GL_LESS);
        // The depth mask must be on, or glClear leaves the depth buffer untouched.
        GL11.glDepthMask(true);
        GL11.glClearDepth(1.0);
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glEnable(GL11.GL_SCISSOR_TEST);
        // Limits the next clear to a rectangle 427 wide and 480 high at the origin, the left half
        // named in the doc comment.
        GL11.glScissor(0, 0, 427, 480);
        GL11.glClearDepth(leftDepth);
        GL11.glClear(GL11.GL_DEPTH_BUFFER_BIT);
        GL11.glDisable(GL11.GL_SCISSOR_TEST);
    }

    static boolean drawsSolid(ModelInstance inst) {
        Main.draws().clear();
        inst.render(new PoseStack(), CTX);
        GL11.glFinish();
        return Main.draws().stream().anyMatch(d -> d.renderType().equals(RetainedRenderTest.SOLID));
    }

    /** Renders frame after frame with the given depth until the solid part's drawn state is {@code drawn}. */
    static void renderUntil(ModelInstance inst, float leftDepth, boolean drawn) {
        for (int frame = 0; frame < 100; frame++) {
            depth(leftDepth);
            if (drawsSolid(inst) == drawn) return;
        }
        fail("solid part never " + (drawn ? "drawn" : "culled"));
    }

    @Test
    void partBehindTheDepthBufferIsSkippedUntilItClears() {
        ModelInstance inst = occlusionCulled(-3);
        // Drawn with nothing in front, culled when the left half is at depth 0, nearer than any
        // part, and drawn again after depth returns to 1, so a cull does not stick.
        renderUntil(inst, 1f, true);
        renderUntil(inst, 0f, false);
        renderUntil(inst, 1f, true);
    }
}
