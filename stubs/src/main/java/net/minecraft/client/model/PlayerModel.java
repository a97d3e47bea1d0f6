// Stand-in for net.minecraft.client.model.PlayerModel: the player's model type; no geometry.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> extends EntityModel<T> {
}
