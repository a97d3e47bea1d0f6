// Stand-in for net.minecraft.client.renderer.entity.LivingEntityRenderer: keeps the layers added to it and, when it
// renders an entity, calls each of them; the entity's own model is not drawn.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.LivingEntity;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>>
        implements RenderLayerParent<T, M> {

    private final List<RenderLayer<T, M>> layers = new ArrayList<>();

    /** addLayer */
    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    /** render: the stand-in entities neither move, turn nor age, so limb swing, head yaw and pitch are 0 and the age
     *  is the partial tick. */
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
                        int packedLight) {
        for (RenderLayer<T, M> layer : layers) {
            layer.m_6494_(poseStack, buffer, packedLight, entity, 0.0F, 0.0F, partialTick, partialTick, 0.0F, 0.0F);
        }
    }
}
