// Stand-in for net.minecraft.world.entity.LivingEntity: a link in the player's class chain; nothing of its own here.
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {
}
