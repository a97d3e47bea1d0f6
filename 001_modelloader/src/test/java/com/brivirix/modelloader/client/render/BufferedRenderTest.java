/*
 * Renders the parts model through the client's buffer source with a caller-given tint, light and
 * overlay, then inspects the recorded draws keyed by render type. renderBuffered clears Main.draws
 * before the render and copies it only after the buffer source call that follows, so each list
 * holds just that render's draws. The second test checks that an alpha below 1 moves every part
 * into the translucent type.
 */
package com.brivirix.modelloader.client.render;

import static org.junit.jupiter.api.Assertions.*;

import com.brivirix.modelloader.TestClient;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.main.Main.Draw;
import net.minecraft.client.renderer.MultiBufferSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 8: buffered rendering through the client's MultiBufferSource (parts as in RetainedRenderTest). */
class BufferedRenderTest {

    /**
     * Distinct light and overlay values that the solid part's vertices must carry back unchanged.
     */
    static final int LIGHT = 0x00A000B0, OVERLAY = 0x00030005;

    @BeforeAll
    static void boot() {
        TestClient.boot();
    }

    static List<Draw> renderBuffered(ModelInstance inst, float r, float g, float b, float a) {
        PoseStack pose = new PoseStack();
        pose.m_85837_(10, 0, 0);
        MultiBufferSource.BufferSource buffers = Minecraft.m_91087_().m_91269_().m_110104_();
        Main.draws().clear();
        inst.render(pose, buffers, LIGHT, OVERLAY, r, g, b, a);
        buffers.m_109911_();
        return List.copyOf(Main.draws());
    }

    @Test
    void emitsEachPartIntoItsTypesBufferTintedAndLitAsAttached() {
        ModelInstance inst = TestClient.load(RetainedRenderTest.PARTS).newInstance();
        inst.setPosition(1, 2, 3);
        // toMap throws on a duplicate key, so this also checks that each render type gets a single
        // draw.
        Map<String, Draw> byType = renderBuffered(inst, 0.5f, 1f, 0.5f, 1f).stream()
                .collect(Collectors.toMap(Draw::renderType, Function.identity()));
        assertEquals(3, byType.size());

        Main.Vertex v = byType.get(RetainedRenderTest.SOLID).vertices().get(1);
        // The solid part's base colour 0.8/0.6/0.4 times the tint 0.5/1/0.5 gives 0.4/0.6/0.2.
        assertArrayEquals(new float[] {0.4f, 0.6f, 0.2f, 1f}, new float[] {v.r(), v.g(), v.b(), v.a()}, 0.01f);
        assertEquals(LIGHT, v.light());
        assertEquals(OVERLAY, v.overlay());
        // pose (10,0,0) x position (1,2,3) x centre anchor of the attached POSE space: (1,0,0) - (0.5,0.5,0)
        assertArrayEquals(new float[] {11.5f, 1.5f, 3f}, new float[] {v.x(), v.y(), v.z()}, 1e-5f);
        // The emissive cutout part keeps FULL instead of the passed LIGHT.
        assertEquals(RetainedRenderTest.FULL, byType.get(RetainedRenderTest.CUTOUT).vertices().get(0).light());
        assertEquals("rendertype_entity_translucent", byType.get(RetainedRenderTest.TRANSLUCENT).shader());

        // After a buffered render the options show the attached setup: POSE space, no culling, and
        // no stored tint, since the tint applied to this call only.
        RenderOptions o = inst.options();
        assertTrue(o.space == RenderOptions.Space.POSE && !o.frustumCulling && !o.occlusionCulling);
        assertFalse(o.hasTint());
    }

    @Test
    void alphaBelowOneMakesEveryPartTranslucentAndScalesVertexAlpha() {
        ModelInstance inst = TestClient.load(RetainedRenderTest.PARTS).newInstance();
        List<Draw> d = renderBuffered(inst, 1f, 1f, 1f, 0.5f);
        assertTrue(d.stream().allMatch(x -> x.renderType().equals(RetainedRenderTest.TRANSLUCENT)));
        assertTrue(d.stream().flatMap(x -> x.vertices().stream()).allMatch(v -> Math.abs(v.a() - 0.5f) < 0.01f));
    }
}
