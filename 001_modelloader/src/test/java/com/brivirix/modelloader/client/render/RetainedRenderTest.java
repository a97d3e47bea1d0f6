/*
 * Renders fresh parts.gltf instances at (0, 0, -5) and checks what Main records for each draw:
 * shader, render type, blend and cull state, texture, model-view, baked vertex light and shader
 * colour. render() builds an instance, lets the setup lambda change its options, clears Main.draws
 * and copies what one render left. Parts come out in bucket order, solid then cutout then
 * translucent, although the file lists glass first. The other render tests reuse PARTS, PROJ and
 * the type names.
 */
package com.brivirix.modelloader.client.render;

import static org.junit.jupiter.api.Assertions.*;

import com.brivirix.modelloader.TestClient;
import com.brivirix.modelloader.api.ModelHandle;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.main.Main.Draw;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 6: retained rendering. parts.gltf holds the parts glass (BLEND, node at x 50), cutout (MASK, double-sided,
 *  emissive) and solid (OPAQUE, base colour 0.8/0.6/0.4), in that order. */
class RetainedRenderTest {

    static final ResourceLocation PARTS = new ResourceLocation("mltest_b", "models/parts.gltf");
    /**
     * 70 degree vertical field of view, 854 by 480 aspect, near plane 0.05, far plane 1000.
     */
    static final Matrix4f PROJ = new Matrix4f().setPerspective((float) Math.toRadians(70), 854f / 480f, 0.05f, 1000f);
    static final String SOLID = "modelloader_entity_solid", CUTOUT = "modelloader_entity_cutout",
            TRANSLUCENT = "modelloader_entity_translucent";
    /**
     * Light that the emissive part and the fullbright and POSE cases expect.
     */
    static final int FULL = 15728880;
    static ModelHandle handle;

    @BeforeAll
    static void boot() {
        TestClient.boot();
        handle = TestClient.load(PARTS);
        assertTrue(handle.isReady());
    }

    /** A fresh instance at (0, 0, -5), in front of a camera at the origin looking down -Z, rendered once. */
    static List<Draw> render(Consumer<ModelInstance> setup, Frustum frustum) {
        ModelInstance inst = handle.newInstance();
        inst.setPosition(0, 0, -5);
        setup.accept(inst);
        Main.draws().clear();
        inst.render(new PoseStack(), new RenderContext(PROJ, frustum, 0, 0, 0, 0, 0));
        return List.copyOf(Main.draws());
    }

    static <T> List<T> each(List<Draw> draws, Function<Draw, T> f) {
        return draws.stream().map(f).toList();
    }

    @Test
    void drawsEachPartWithItsMaterialsTypeInBucketOrder() {
        List<Draw> d = render(i -> {}, null);
        assertEquals(List.of("rendertype_entity_solid", "rendertype_entity_cutout", "rendertype_entity_translucent"),
                each(d, Draw::shader));
        assertEquals(List.of(false, false, true), each(d, Draw::blend));
        assertEquals(new ResourceLocation("modelloader", "textures/images/white.png"), d.get(0).texture());
        // m32 is the model-view's z translation, the instance's -5; glass, drawn last, carries its
        // node's x 50 in m30.
        assertEquals(-5f, d.get(0).modelView().m32(), 1e-5f);
        assertEquals(50f, d.get(2).modelView().m30(), 1e-5f);
        // AUTO culls back faces on the single-sided solid and glass parts but not on the
        // double-sided cutout.
        for (RenderOptions.CullMode mode : RenderOptions.CullMode.values()) {
            d = render(i -> i.options().cull(mode), null);
            assertEquals(List.of(SOLID, CUTOUT, TRANSLUCENT), each(d, Draw::renderType));
            assertEquals(switch (mode) {
                case AUTO -> List.of(true, false, true);
                case FORCE_CULL -> List.of(true, true, true);
                case FORCE_NO_CULL -> List.of(false, false, false);
            }, each(d, Draw::cull));
        }

        int[] setups = {0};
        // A custom type whose setup counts its calls; with it as the override all three parts
        // draw, and a count of 1 shows its setup ran once for all of them.
        RenderType counting = new RenderType("counting", DefaultVertexFormat.f_85812_, VertexFormat.Mode.TRIANGLES, 256,
                false, false, () -> { setups[0]++; RenderSystem.setShader(GameRenderer::m_172661_); }, () -> {}) {};
        assertEquals(3, render(i -> i.options().renderType(counting), null).size());
        assertEquals(1, setups[0]);
    }

    @Test
    void cullsByDistanceAndFrustumOutsidePoseSpace() {
        Frustum frustum = new Frustum(new Matrix4f(), PROJ);
        frustum.m_113002_(0, 0, 0);
        // At depth 5 the view's horizontal half-width is about 5 × tan 35° × 854/480 ≈ 6.2, so
        // glass at x 50 is culled and only solid and cutout draw.
        assertEquals(List.of(SOLID, CUTOUT), each(render(i -> {}, frustum), Draw::renderType));
        assertEquals(3, render(i -> i.options().frustumCulling(false), frustum).size());
        // At z 5 the instance is behind the camera and no part draws.
        assertTrue(render(i -> i.setPosition(0, 0, 5), frustum).isEmpty());
        // The instance is exactly 5 away, so a limit of 5 keeps it and 4.99 drops every part.
        assertEquals(3, render(i -> i.options().maxRenderDistance(5), null).size());
        assertTrue(render(i -> i.options().maxRenderDistance(4.99), null).isEmpty());
        // POSE space skips both the distance and frustum tests.
        assertEquals(3, render(i -> i.options().maxRenderDistance(1).space(RenderOptions.Space.POSE), frustum).size());
    }

    @Test
    void bakesWorldLightFullbrightEmissiveOrExplicitLightIntoVertices() {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // Expected world light, built from the 9 and 4 given to the level below, shifted as
        // written.
        int world = 9 << 20 | 4 << 4;
        try {
            mc.f_91073_ = new ClientLevel(Level.f_46428_, 9, 4);
            // Solid and glass take the world light, while the emissive cutout stays FULL, even
            // under an explicit light.
            assertEquals(List.of(world, FULL, world), lights(render(i -> {}, null)));
            assertEquals(List.of(FULL, FULL, FULL), lights(render(i -> i.options().fullbright(), null)));
            assertEquals(List.of(0x500050, FULL, 0x500050), lights(render(i -> i.options().light(0x500050), null)));
            assertEquals(List.of(FULL, FULL, FULL), lights(render(i -> i.options().space(RenderOptions.Space.POSE), null)));
            // Without a level every part falls back to FULL.
            mc.f_91073_ = null;
            assertEquals(List.of(FULL, FULL, FULL), lights(render(i -> {}, null)));
        } finally {
            // Puts the client's level back so later tests see the one they expect.
            mc.f_91073_ = level;
        }
    }

    static List<Integer> lights(List<Draw> draws) {
        return each(draws, d -> {
            // All vertices of one draw must share a light; the first vertex's is returned.
            assertTrue(d.vertices().stream().allMatch(v -> v.light() == d.vertices().get(0).light()));
            return d.vertices().get(0).light();
        });
    }

    @Test
    void tintsTheShaderColourDuringTheDrawOnly() {
        RenderSystem.setShaderColor(0.9f, 0.8f, 0.7f, 0.6f);
        try {
            // The draw colour is the instance colour with alpha 0.8 × 0.5 = 0.4, and the shader
            // colour set before is back afterwards.
            List<Draw> d = render(i -> i.setColor(0.5f, 0.25f, 1f, 0.8f).setAlpha(0.5f), null);
            assertArrayEquals(new float[] {0.5f, 0.25f, 1f, 0.4f}, d.get(0).color(), 1e-6f);
            assertArrayEquals(new float[] {0.9f, 0.8f, 0.7f, 0.6f}, RenderSystem.getShaderColor(), 1e-6f);
        } finally {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        }
        // Alpha below 1 moves every part to the translucent type unless autoTranslucent is off.
        assertEquals(List.of(TRANSLUCENT, TRANSLUCENT, TRANSLUCENT),
                each(render(i -> i.setAlpha(0.5f), null), Draw::renderType));
        assertEquals(List.of(SOLID, CUTOUT, TRANSLUCENT),
                each(render(i -> i.setAlpha(0.5f).options().autoTranslucent(false), null), Draw::renderType));

        ModelInstance inst = handle.newInstance();
        Main.draws().clear();
        // This overload passes a shader supplier and tint for one call; afterwards the options
        // hold neither.
        inst.render(new PoseStack(), new RenderContext(PROJ, null, 0, 0, 0, 0, 0), GameRenderer::m_172679_, 0.5f, 0.5f, 0.5f, 1f);
        assertEquals("rendertype_entity_translucent", Main.draws().get(0).shader());
        assertArrayEquals(new float[] {0.5f, 0.5f, 0.5f, 1f}, Main.draws().get(0).color(), 1e-6f);
        assertFalse(inst.options().hasTint() || inst.options().hasShaderOverride());
    }

    @Test
    void shaderOverrideReplacesTheTypesShaderUnlessItYieldsNull() {
        assertEquals(List.of("rendertype_entity_translucent", "rendertype_entity_translucent", "rendertype_entity_translucent"),
                each(render(i -> i.setShader(GameRenderer::m_172679_), null), Draw::shader));
        // A supplier that yields null leaves each type's own shader.
        assertEquals(List.of("rendertype_entity_solid", "rendertype_entity_cutout", "rendertype_entity_translucent"),
                each(render(i -> i.setShader(() -> null), null), Draw::shader));
    }
}
