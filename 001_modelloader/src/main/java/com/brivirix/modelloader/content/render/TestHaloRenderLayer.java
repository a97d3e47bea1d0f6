/*
 * Player render layer that draws nothing itself; the first time it is rendered it configures the
 * ring model as attached, fullbright and unculled. The flag lives on each instance, so every
 * player renderer this layer is added to makes its own configure call.
 */
package com.brivirix.modelloader.content.render;

import com.brivirix.modelloader.ModelLoader;
import com.brivirix.modelloader.api.ModelLoaderAPI;
import com.brivirix.modelloader.client.render.RenderOptions;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;

public class TestHaloRenderLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * The same resource location that ModelRender configures.
     */
    private static final ResourceLocation MODEL = ModelLoader.rl("modelloader", "models/gltf/ring.glb");
    private boolean requested = false;

    /**
     * The flag is set before configure, so the call is made at most once per layer instance even
     * if it throws.
     */
    private void ensureRequested() {
        if (requested) return;
        requested = true;

        ModelLoaderAPI.configure(MODEL, m -> m.options()
                .attached()
                .light(RenderOptions.LightMode.FULLBRIGHT)
                .cull(RenderOptions.CullMode.FORCE_NO_CULL)
                .frustumCulling(false));
    }

    public TestHaloRenderLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> renderer) {
        super(renderer);
    }

    /**
     * All render arguments are ignored; this hook only triggers the one-time configure.
     */
    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                        AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount,
                        float partialTick, float ageInTicks,
                        float netHeadYaw, float headPitch) {
        ensureRequested();
    }
}
