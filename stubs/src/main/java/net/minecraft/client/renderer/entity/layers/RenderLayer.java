// Stand-in for net.minecraft.client.renderer.entity.layers.RenderLayer: an extra per-entity render pass.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.Entity;

public abstract class RenderLayer<T extends Entity, M extends EntityModel<T>> {

    /**
     * The renderer is ignored here; the game's RenderLayer stores it as its parent to reach the
     * parent model.
     */
    public RenderLayer(RenderLayerParent<T, M> renderer) {
    }

    /** render */
    public abstract void m_6494_(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, T entity,
                                 float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                                 float netHeadYaw, float headPitch);
}
