// Stand-in for net.minecraft.client.renderer.entity.RenderLayerParent: the renderer a layer belongs to. The project
// calls none of its members.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;

public interface RenderLayerParent<T extends Entity, M extends EntityModel<T>> {
}
