package com.brivirix.modelloader.content.render;

import static org.junit.jupiter.api.Assertions.*;

import com.brivirix.modelloader.TestClient;
import com.brivirix.modelloader.client.render.ModelInstance;
import com.brivirix.modelloader.client.render.RenderOptions;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 14: the halo layer configures the shared ring instance as attached, once per layer. */
class TestHaloRenderLayerTest {

    @BeforeAll
    static void boot() {
        TestClient.boot();
    }

    @Test
    void renderConfiguresTheSharedRingAsAttachedOnce() {
        ModelInstance ring = TestClient.load(new ResourceLocation("modelloader", "models/gltf/ring.glb")).shared();
        RenderOptions before = ring.options().copy();
        TestHaloRenderLayer layer = new TestHaloRenderLayer(new RenderLayerParent<>() {});
        try {
            ring.options().copyFrom(new RenderOptions());
            layer.m_6494_(new PoseStack(), Minecraft.m_91087_().m_91269_().m_110104_(), 0, new LocalPlayer(),
                    0, 0, 0, 0, 0, 0);
            RenderOptions o = ring.options();
            assertEquals(RenderOptions.Space.POSE, o.space);
            assertFalse(o.frustumCulling || o.occlusionCulling);
            assertEquals(RenderOptions.LightMode.FULLBRIGHT, o.lightMode);
            assertEquals(RenderOptions.CullMode.FORCE_NO_CULL, o.cullMode);

            o.copyFrom(new RenderOptions());
            layer.m_6494_(new PoseStack(), Minecraft.m_91087_().m_91269_().m_110104_(), 0, new LocalPlayer(),
                    0, 0, 0, 0, 0, 0);
            assertEquals(RenderOptions.Space.WORLD, o.space);
            assertEquals(RenderOptions.LightMode.WORLD, o.lightMode);
        } finally {
            ring.options().copyFrom(before);
        }
    }
}
