// Stand-in for net.minecraft.client.model.EntityModel: the model type a render layer is parameterised by; no geometry.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {

    protected EntityModel() {
    }
}
